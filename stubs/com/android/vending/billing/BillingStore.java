/*
 * Stand-in for the Play Store's billing service: a store that holds the products it is given and
 * answers unpaid. It holds no purchase and every buy answers user-cancelled. The start and the tests
 * make it the device's billing service through Robolectric.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStore extends IInAppBillingService.Stub {

  public static final int RESULT_OK = 0;
  public static final int RESULT_USER_CANCELED = 1;
  public static final int RESULT_DEVELOPER_ERROR = 5;
  public static final int RESULT_ITEM_NOT_OWNED = 8;

  private final Map<String, String> products = new LinkedHashMap<>();

  /** Puts a product into the store; details are answered only for such products. */
  public void addProduct(String sku, String title, String price, long priceMicros, String currency) {
    try {
      JSONObject json = new JSONObject()
          .put("productId", sku)
          .put("type", "inapp")
          .put("title", title)
          .put("price", price)
          .put("price_amount_micros", priceMicros)
          .put("price_currency_code", currency);
      products.put(sku, json.toString());
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
  }

  @Override
  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    ArrayList<String> details = new ArrayList<>();
    ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
    if (skus != null) {
      for (String sku : skus) {
        if (products.containsKey(sku)) {
          details.add(products.get(sku));
        }
      }
    }
    Bundle answer = new Bundle();
    answer.putInt("RESPONSE_CODE", RESULT_OK);
    answer.putStringArrayList("DETAILS_LIST", details);
    return answer;
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
      String developerPayload) {
    Bundle answer = new Bundle();
    answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
    return answer;
  }

  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type,
      String continuationToken) {
    Bundle answer = new Bundle();
    answer.putInt("RESPONSE_CODE", RESULT_OK);
    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
    answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
    return answer;
  }

  @Override
  public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    return RESULT_ITEM_NOT_OWNED;
  }
}
