/*
 * Parses the purchase JSON once in the constructor and keeps the raw text for toString.
 */
package com.allatia.googleiapv3;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as the store reports it in its purchase JSON. */
public class Purchase {

  private final String sku;
  private final String developerPayload;
  private final String token;
  private final String originalJson;

  public Purchase(String jsonPurchaseInfo) throws JSONException {
    originalJson = jsonPurchaseInfo;
    JSONObject json = new JSONObject(jsonPurchaseInfo);
    // A missing productId throws JSONException, while the other fields fall back to defaults.
    sku = json.getString("productId");
    developerPayload = json.optString("developerPayload");
    // "token" is preferred, then "purchaseToken"; when both are missing the token is the empty
    // string.
    token = json.optString("token", json.optString("purchaseToken"));
  }

  public String getSku() {
    return sku;
  }

  public String getDeveloperPayload() {
    return developerPayload;
  }

  public String getToken() {
    return token;
  }

  @Override
  public String toString() {
    return "Purchase: " + originalJson;
  }
}
