/* Stand-in for the Facebook SDK (a sign-in service that can't be reached here): Graph methods. */
package com.facebook;

public enum HttpMethod {
  GET,
  POST,
}
