/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be reached here): a Graph request,
 * answered in-process. It keeps the scores that signed-in users post with the publish permission
 * and lists them for the app.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

  public interface Callback {
    void onCompleted(GraphResponse response);
  }

  /** Stored scores by user id: the user's name and score. */
  private static final Map<String, Object[]> scores = new LinkedHashMap<>();

  private final AccessToken token;
  private final String path;
  private final Bundle params;
  private final HttpMethod method;
  private final Callback callback;

  public GraphRequest(AccessToken token, String path, Bundle params, HttpMethod method, Callback callback) {
    this.token = token;
    this.path = path;
    this.params = params;
    this.method = method;
    this.callback = callback;
  }

  /** Answers on the main thread. */
  public void executeAsync() {
    final GraphResponse response = execute();
    new Handler(Looper.getMainLooper()).post(() -> {
      if (callback != null) {
        callback.onCompleted(response);
      }
    });
  }

  private GraphResponse execute() {
    Profile profile = Profile.getCurrentProfile();
    boolean signedIn = token != null && !token.isExpired() && profile != null;
    try {
      synchronized (scores) {
        if (method == HttpMethod.POST && signedIn && token.getPermissions().contains("publish_actions")
            && path.equals(profile.getId() + "/scores")
            && params != null && params.containsKey("score")) {
          scores.put(profile.getId(), new Object[] {profile.getFirstName(), params.getInt("score")});
          return new GraphResponse(new JSONObject().put("success", true), null);
        }
        if (method == HttpMethod.GET && path.equals(FacebookSdk.getApplicationId() + "/scores")) {
          JSONArray data = new JSONArray();
          for (Map.Entry<String, Object[]> entry : scores.entrySet()) {
            JSONObject user = new JSONObject().put("id", entry.getKey()).put("name", entry.getValue()[0]);
            data.put(new JSONObject().put("user", user).put("score", entry.getValue()[1]));
          }
          return new GraphResponse(new JSONObject().put("data", data), null);
        }
      }
    } catch (JSONException e) {
      return new GraphResponse(null, e.getMessage());
    }
    return new GraphResponse(null, "unsupported request " + method + " " + path);
  }
}
