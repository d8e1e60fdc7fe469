package com.allatia.googleiapv3;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store reports them in its details JSON. */
public class SkuDetails {

  private final String sku;
  private final String type;
  private final String title;
  private final String price;
  private final String microPrice;
  private final String currencyCode;

  public SkuDetails(String jsonSkuDetails) throws JSONException {
    JSONObject json = new JSONObject(jsonSkuDetails);
    sku = json.getString("productId");
    type = json.optString("type");
    title = json.optString("title");
    price = json.optString("price");
    microPrice = json.optString("price_amount_micros");
    currencyCode = json.optString("price_currency_code");
  }

  public String getSku() {
    return sku;
  }

  public String getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  public String getPrice() {
    return price;
  }

  /** The price in millionths of the currency unit, as text. */
  public String getMicroPrice() {
    return microPrice;
  }

  public String getCurrencyCode() {
    return currencyCode;
  }
}
