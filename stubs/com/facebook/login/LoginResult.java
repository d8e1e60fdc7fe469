/* Stand-in for the Facebook SDK (a sign-in service that can't be reached here): a successful login. */
package com.facebook.login;

public class LoginResult {
}
