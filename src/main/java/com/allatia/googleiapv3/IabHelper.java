/*
 * The volatile service field is the state every operation shares: startSetup fills it only after
 * the store confirms billing support, and each later call takes one snapshot of it and reports
 * NOT_SET_UP while it is null. Inventory queries and consumes run on a new thread per call and
 * post their listener back through a handler on the main looper. A purchase is split across two
 * calls: launchPurchaseFlow stores the request code and listener, and the activity must pass its
 * onActivityResult to handleActivityResult to finish it. dispose unbinds and clears the stored
 * state.
 */
package com.allatia.googleiapv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3): binds it, queries the owned
 * purchases and product details, buys and consumes. A purchase counts only when its signature
 * verifies against the app's public key.
 */
public class IabHelper {

  /**
   * Zero and the positive codes are the store's own response codes; the negative ones below are
   * produced only by this helper.
   */
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
  public static final int IABHELPER_BAD_RESPONSE = -1002;
  public static final int IABHELPER_VERIFICATION_FAILED = -1003;
  public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
  public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
  public static final int IABHELPER_NOT_SET_UP = -1008;

  public static final String ITEM_TYPE_INAPP = "inapp";
  /**
   * Passed to every billing service call and to the support check.
   */
  static final int API_VERSION = 3;

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  public interface OnConsumeFinishedListener {
    void onConsumeFinished(Purchase purchase, IabResult result);
  }

  private final Context context;
  private final String signatureBase64;
  /**
   * Results computed on the background threads are posted here so listeners run on the UI thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private boolean debugLogging = false;
  /**
   * Volatile because it is written by the connection callbacks and read from the query and consume
   * threads.
   */
  private volatile IInAppBillingService service;
  private ServiceConnection serviceConnection;
  /**
   * Only one purchase flow is tracked at a time; a new launch replaces the code and listener of
   * the previous one.
   */
  private int requestCode;
  private OnIabPurchaseFinishedListener purchaseListener;

  public IabHelper(Context context, String base64PublicKey) {
    // The service is bound with the application context, so the binding is not tied to the
    // activity that created the helper.
    this.context = context.getApplicationContext();
    this.signatureBase64 = base64PublicKey;
  }

  public void enableDebugLogging(boolean enable) {
    debugLogging = enable;
  }

  private void logDebug(String message) {
    if (debugLogging) {
      Log.d("IabHelper", message);
    }
  }

  /** Binds the billing service; the listener hears whether in-app billing can be used. */
  public void startSetup(final OnIabSetupFinishedListener listener) {
    // Kept in a field so that dispose can unbind exactly this connection.
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
        // asInterface gives null for a null binder, which is reported like a missing service.
        if (connected == null) {
          listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
              "Billing service unavailable on device."));
          return;
        }
        try {
          int response = connected.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
          if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
            return;
          }
          // Publishing the service only after the support check means every other call keeps
          // answering NOT_SET_UP until setup has fully succeeded.
          service = connected;
          logDebug("In-app billing version 3 supported for " + context.getPackageName());
          listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        } catch (Exception e) {
          // Any exception during the check, not only RemoteException, is reported as a remote
          // exception and leaves the service unset.
          listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
              "RemoteException while setting up in-app billing."));
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // There is no reconnect here; after a disconnect every call reports NOT_SET_UP until
        // startSetup runs again.
        service = null;
      }
    };
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // Setting the package limits the bind to the Play Store's own billing service.
    intent.setPackage("com.android.vending");
    // When the bind is refused, the listener is called synchronously inside startSetup; when it
    // succeeds, the listener is called later from onServiceConnected.
    if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
      serviceConnection = null;
      listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
          "Billing service unavailable on device."));
    }
  }

  public void dispose() {
    // Unbinding is skipped when setup never bound. Clearing purchaseListener makes any later
    // handleActivityResult return false.
    if (serviceConnection != null) {
      context.unbindService(serviceConnection);
    }
    serviceConnection = null;
    service = null;
    purchaseListener = null;
  }

  /** Queries off the UI thread; the listener gets the result on the UI thread. */
  public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
      final QueryInventoryFinishedListener listener) {
    // The copy keeps later changes to the caller's list from reaching the background query.
    final List<String> skus = moreSkus == null ? null : new ArrayList<>(moreSkus);
    new Thread(() -> {
      Inventory inventory = new Inventory();
      IabResult result;
      try {
        result = queryInventory(inventory, querySkuDetails, skus);
      } catch (Exception e) {
        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error querying inventory: " + e);
      }
      IabResult finalResult = result;
      // The listener gets the inventory only on success and null otherwise, even if some purchases
      // were already added.
      mainHandler.post(() -> listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null));
    }, "IAB_query").start();
  }

  private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus)
      throws Exception {
    // A local snapshot, so a disconnect during the query cannot swap the service out between
    // calls.
    IInAppBillingService billing = service;
    if (billing == null) {
      return new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
    }
    // The first request sends a null token; each page's continuation token is sent back until the
    // store returns none or an empty one.
    String continuation = null;
    do {
      Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuation);
      int response = getResponseCode(owned);
      if (response != BILLING_RESPONSE_RESULT_OK) {
        return new IabResult(response, "Error refreshing inventory (querying owned items).");
      }
      ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
      ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
      // A missing data list counts as no purchases; each signature is matched to its purchase by
      // position in the parallel list.
      for (int i = 0; data != null && i < data.size(); i++) {
        // A purchase that fails verification is logged and left out, but it does not fail the
        // query.
        if (verifyPurchase(signatureBase64, data.get(i), signatures.get(i))) {
          inventory.addPurchase(new Purchase(data.get(i)));
        } else {
          Log.w("IabHelper", "Purchase signature verification FAILED: " + data.get(i));
        }
      }
      continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
    } while (continuation != null && !continuation.isEmpty());

    if (querySkuDetails) {
      // Owned SKUs come first, then the extra ones not already present; for example, owned [a]
      // with extras [b, a] gives [a, b].
      ArrayList<String> skus = new ArrayList<>(inventory.getAllOwnedSkus());
      if (moreSkus != null) {
        for (String sku : moreSkus) {
          if (!skus.contains(sku)) {
            skus.add(sku);
          }
        }
      }
      // With nothing to ask about, the details call is skipped and the inventory holds no details.
      if (!skus.isEmpty()) {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
          return new IabResult(response, "Error refreshing inventory (querying prices of items).");
        }
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        // A details entry that is not valid JSON throws JSONException out of the whole query.
        for (int i = 0; list != null && i < list.size(); i++) {
          inventory.addSkuDetails(new SkuDetails(list.get(i)));
        }
      }
    }
    return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
  }

  /**
   * Asks the store to buy the item; its answer comes back to the activity for requestCode and
   * reaches the listener through handleActivityResult.
   */
  public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
      OnIabPurchaseFinishedListener listener, String extraData) {
    // Stored even when the call fails below, so a later result with this code still reaches this
    // listener.
    this.requestCode = requestCode;
    this.purchaseListener = listener;
    IInAppBillingService billing = service;
    if (billing == null) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up."), null);
      return;
    }
    try {
      // extraData is sent in the developer-payload slot of getBuyIntent.
      Bundle buy = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
      int response = getResponseCode(buy);
      if (response != BILLING_RESPONSE_RESULT_OK) {
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
        return;
      }
      PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
      logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
      // The store's answer arrives in the activity's onActivityResult with this request code; the
      // empty Intent and the zero flags add nothing to the sender.
      activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    } catch (Exception e) {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
          "Failed to send intent: " + e), null);
    }
  }

  /** Returns false when the result is not the purchase's; else tells the purchase listener. */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Results for other request codes are left to the caller, and after dispose every result is.
    if (requestCode != this.requestCode || purchaseListener == null) {
      return false;
    }
    if (data == null) {
      purchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
      return true;
    }
    // Missing extras yield OK here, so resultCode and the purchase data then decide the outcome.
    int response = getResponseCode(data.getExtras());
    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    IabResult result;
    Purchase purchase = null;
    // Four cases: RESULT_OK with a store OK is parsed and verified; RESULT_OK with another store
    // code reports that code; RESULT_CANCELED reports USER_CANCELED; any other result code is
    // reported as unknown.
    if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
      try {
        // The purchase is parsed before verification, so a listener told VERIFICATION_FAILED still
        // receives the purchase object.
        purchase = new Purchase(purchaseData);
        result = verifyPurchase(signatureBase64, purchaseData, signature)
            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
            : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
      } catch (Exception e) {
        // Only the constructor can throw here, so the purchase stays null in this case.
        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
      }
    } else if (resultCode == Activity.RESULT_OK) {
      result = new IabResult(response, "Problem purchasing item.");
    } else if (resultCode == Activity.RESULT_CANCELED) {
      result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
    } else {
      result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
    }
    purchaseListener.onIabPurchaseFinished(result, purchase);
    return true;
  }

  /** Consumes off the UI thread; the listener gets the result on the UI thread. */
  public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
    // One new thread per consume; several consumes may run at once.
    new Thread(() -> {
      IabResult result;
      try {
        IInAppBillingService billing = service;
        // Without a service, NOT_SET_UP is reported without calling the store.
        int response = billing == null ? IABHELPER_NOT_SET_UP
            : billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
        // The store's code is passed through as is, so only 0 makes isSuccess true.
        result = new IabResult(response, "Consuming sku " + purchase.getSku());
      } catch (Exception e) {
        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming sku " + purchase.getSku());
      }
      IabResult finalResult = result;
      mainHandler.post(() -> listener.onConsumeFinished(purchase, finalResult));
    }, "IAB_consume").start();
  }

  /** A missing response code means OK; the store may send it as an int or a long. */
  private static int getResponseCode(Bundle bundle) {
    // A null bundle and a bundle without the key both read as OK.
    Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
    if (code == null) {
      return BILLING_RESPONSE_RESULT_OK;
    }
    // For example, a Long 6 becomes 6; a value that is neither a Long nor an Integer throws
    // ClassCastException.
    return code instanceof Long ? (int) ((Long) code).longValue() : (Integer) code;
  }

  /** True only when the signature is the key's SHA1withRSA signature of the data. */
  static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
    // Missing or empty inputs fail before any key parsing; empty signed data is still checked.
    if (base64PublicKey == null || base64PublicKey.isEmpty() || signedData == null
        || signature == null || signature.isEmpty()) {
      return false;
    }
    try {
      PublicKey key = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
      Signature verifier = Signature.getInstance("SHA1withRSA");
      verifier.initVerify(key);
      // The data is signed as bytes in the platform default charset.
      verifier.update(signedData.getBytes());
      return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (Exception e) {
      // A malformed key, a bad Base64 string or a wrong signature all give false.
      Log.w("IabHelper", "Signature verification failed: " + e);
      return false;
    }
  }
}
