/* Stand-in for the Facebook SDK (a sign-in service that can't be reached here): a Graph answer. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

  private final JSONObject json;
  private final String error;

  GraphResponse(JSONObject json, String error) {
    this.json = json;
    this.error = error;
  }

  /** Null for an error response. */
  public JSONObject getJSONObject() {
    return json;
  }

  @Override
  public String toString() {
    return error != null ? "{Response: error: " + error + "}" : "{Response: " + json + "}";
  }
}
