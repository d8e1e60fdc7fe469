/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be reached here): the signed-in
 * user's profile, which the login screen's result makes current.
 */
package com.facebook;

public class Profile {

  private static Profile current;

  private final String id;
  private final String firstName;

  public Profile(String id, String firstName) {
    this.id = id;
    this.firstName = firstName;
  }

  public static synchronized Profile getCurrentProfile() {
    return current;
  }

  public static synchronized void setCurrentProfile(Profile profile) {
    current = profile;
  }

  public String getId() {
    return id;
  }

  public String getFirstName() {
    return firstName;
  }
}
