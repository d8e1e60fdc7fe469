/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be reached here): the signed-in
 * user's token, which the login screen's result makes current.
 */
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {

  private static AccessToken current;

  private final Set<String> permissions;
  private final long expiresAt;

  public AccessToken(Set<String> permissions, long expiresAt) {
    this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    this.expiresAt = expiresAt;
  }

  public static synchronized AccessToken getCurrentAccessToken() {
    return current;
  }

  public static synchronized void setCurrentAccessToken(AccessToken token) {
    current = token;
  }

  public Set<String> getPermissions() {
    return permissions;
  }

  public boolean isExpired() {
    return System.currentTimeMillis() >= expiresAt;
  }
}
