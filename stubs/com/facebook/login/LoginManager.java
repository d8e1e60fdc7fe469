/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be reached here): login. It starts
 * the login screen for a result; an OK result whose extras name the user ("id", "first_name") and
 * the granted permissions ("permissions", comma-separated) signs that user in.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * Unlike the real SDK, which gets the token from Facebook, this builds the token itself from the
 * login result's extras, with a fixed 60-day life.
 */
public class LoginManager {

  public static final int LOGIN_REQUEST_CODE = 64206;
  public static final String LOGIN_ACTION = "com.facebook.LOGIN";
  private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
  private static LoginManager instance;

  public static synchronized LoginManager getInstance() {
    if (instance == null) {
      instance = new LoginManager();
    }
    return instance;
  }

  public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
    ((CallbackManager.Registry) callbackManager).register(LOGIN_REQUEST_CODE, (resultCode, data) -> {
      String id = data == null ? null : data.getStringExtra("id");
      if (resultCode == Activity.RESULT_CANCELED) {
        callback.onCancel();
      } else if (resultCode != Activity.RESULT_OK || id == null || id.isEmpty()) {
        callback.onError(new FacebookException("Login failed: no user in the result"));
      } else {
        String granted = data.getStringExtra("permissions");
        AccessToken token = new AccessToken(new HashSet<>(granted == null || granted.isEmpty()
            ? new ArrayList<String>() : Arrays.asList(granted.split(","))),
            System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(id, data.getStringExtra("first_name")));
        callback.onSuccess(new LoginResult());
      }
    });
  }

  /**
   * Read and publish logins start the same screen here, without the real SDK's check of which kind
   * of permission is passed.
   */
  public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
    startLogin(activity, permissions);
  }

  public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
    startLogin(activity, permissions);
  }

  private void startLogin(Activity activity, Collection<String> permissions) {
    Intent intent = new Intent(LOGIN_ACTION);
    intent.putExtra("permissions", String.join(",", permissions));
    activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
  }

  public void logOut() {
    AccessToken.setCurrentAccessToken(null);
    Profile.setCurrentProfile(null);
  }
}
