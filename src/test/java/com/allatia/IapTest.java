/*
 * Checks in-app purchasing in two ways: through the purchase manager, which is the fourth
 * component the app holds, and through IabHelper directly. Device.install with billing binds a
 * store offering coins_100 and no_ads, and engine ids such as COINS_100 map to store ids such as
 * coins_100. Calls go through CallExtension or Device.call, which settles the main looper and the
 * IAB_ threads. Outcomes are read as NativeFunctions reports, or as the IabResult and Purchase
 * handed to callbacks.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.allatia.googleiapv3.IabHelper;
import com.allatia.googleiapv3.IabResult;
import com.allatia.googleiapv3.Purchase;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IapTest {

  /**
   * This is the purchase data that gets signed. Replacing '1' with '2' turns token-1 into token-2
   * and so breaks the signature.
   */
  private static final String NO_ADS_PURCHASE = "{\"productId\":\"no_ads\",\"purchaseToken\":\"token-1\"}";

  private JNexusInterface start(boolean billing) {
    Device.install(billing, false);
    return Device.start();
  }

  private static GoogleIAPManager iap(JNexusInterface app) {
    // Index 3 depends on the order in which the app creates its five components.
    return (GoogleIAPManager) app.components.get(3);
  }

  /**
   * Builds a billing result that carries its response code, the purchase JSON and the signature as
   * extras.
   */
  private static Intent purchaseResult(int response, String data, String signature) {
    return new Intent().putExtra("RESPONSE_CODE", response)
        .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
  }

  @Test
  public void setupInitializesAndItemDataReportsEachProductWithItsPrice() {
    JNexusInterface app = start(true);
    // Setup completes during start, so initialization is reported without any call.
    assertTrue(NativeFunctions.received.contains("iap_setinitialized()"));
    assertEquals("YES", app.CallExtension(null, "IAP_IsAvailable", ""));
    // COINS_500 is not in the store, so the three reports are initialization plus one status for
    // each known product. Prices read "0.99 EUR" from "€0.99": the currency symbol is replaced by
    // the currency code.
    assertEquals("YES", Device.call(app, "IAP_RequestItemData", "COINS_100,NO_ADS,COINS_500"));
    assertTrue(NativeFunctions.received.contains("iap_updateitemstatus(COINS_100, false, 0.99 EUR)"));
    assertTrue(NativeFunctions.received.contains("iap_updateitemstatus(NO_ADS, false, 2.49 EUR)"));
    assertEquals(3, NativeFunctions.received.size());

    NativeFunctions.received.clear();
    // Restoring after the list is cleared gives two reports, and offers are not supported at all.
    assertEquals("YES", Device.call(app, "IAP_RestorePurchases", ""));
    assertEquals(2, NativeFunctions.received.size());
    assertEquals("NO", app.CallExtension(null, "IAP_IsOffersSupported", ""));
    assertEquals("NO", app.CallExtension(null, "IAP_OpenOffers", ""));
  }

  @Test
  public void withoutABillingServiceNothingIsAvailable() {
    // With no billing service bound, availability and purchase both answer NO, and initialization
    // is never reported.
    JNexusInterface app = start(false);
    assertEquals("NO", app.CallExtension(null, "IAP_IsAvailable", ""));
    assertEquals("NO", Device.call(app, "IAP_PurchaseItem", "COINS_100"));
    assertFalse(NativeFunctions.received.contains("iap_setinitialized()"));
  }

  @Test
  public void itemDataBeforeSetupIsReplayedOnceSetupFinishes() {
    JNexusInterface app = start(true);
    // A manager created after start has not finished setup, so both calls answer NO. The item data
    // request is still answered once Device.settle lets setup run.
    GoogleIAPManager late = new GoogleIAPManager();
    late.onCreate(app);
    NativeFunctions.received.clear();
    assertEquals("NO", late.CallExtension(app, "IAP_RequestItemData", "NO_ADS"));
    assertEquals("NO", late.CallExtension(app, "IAP_PurchaseItem", "NO_ADS"));
    Device.settle();
    assertTrue(NativeFunctions.received.contains("iap_updateitemstatus(NO_ADS, false, 2.49 EUR)"));
  }

  @Test
  public void unpaidPurchaseIsCancelledAndASecondOneWhilePendingRefused() throws Exception {
    JNexusInterface app = start(true);
    String[] first = new String[1];
    // The first purchase is made from a separate thread and joined before its answer is read.
    // While it is still pending, a second purchase answers NO.
    Thread engine = new Thread(() -> first[0] = app.CallExtension(null, "IAP_PurchaseItem", "COINS_100"));
    engine.start();
    engine.join();
    assertEquals("YES", first[0]);
    assertEquals("NO", app.CallExtension(null, "IAP_PurchaseItem", "NO_ADS"));
    // Once settled, the unanswered purchase is reported as a user cancel for COINS_100, and after
    // that a new purchase is accepted.
    Device.settle();
    assertEquals("[iap_setinitialized(), iap_usercancel(COINS_100)]", NativeFunctions.received.toString());
    assertEquals("YES", Device.call(app, "IAP_PurchaseItem", "NO_ADS"));
  }

  @Test
  public void unverifiedPurchaseReachingTheActivityFails() {
    JNexusInterface app = start(true);
    Device.call(app, "IAP_PurchaseItem", "NO_ADS");
    // The result goes straight to the activity under request code 101010 with a fixed signature
    // string. The manager must report the purchase as failed and never as successful.
    app.onActivityResult(101010, Activity.RESULT_OK, purchaseResult(0, NO_ADS_PURCHASE, "c2lnbmF0dXJl"));
    Device.settle();
    assertTrue(NativeFunctions.received.contains("iap_purchaseitem(NO_ADS, false)"));
    assertFalse(NativeFunctions.received.contains("iap_purchaseitem(NO_ADS, true)"));
  }

  @Test
  public void idsMapBothWaysKeepingTheCallersCase() {
    GoogleIAPManager iap = iap(start(true));
    // The mapping keeps the case the caller last used. COINS_100 gives coins_100 and coins_100
    // maps back to COINS_100, but after GetGoogleID("coins_100") the reverse lookup gives
    // coins_100. GEMS maps to gems even though the store does not offer it.
    assertEquals("coins_100", iap.GetGoogleID("COINS_100"));
    assertEquals("COINS_100", iap.GetNexusID("coins_100"));
    assertEquals("coins_100", iap.GetGoogleID("coins_100"));
    assertEquals("coins_100", iap.GetNexusID("coins_100"));
    assertEquals("gems", iap.GetGoogleID("GEMS"));
    assertEquals("GEMS", iap.GetNexusID("gems"));
    // COINS_100 is consumable and NO_ADS is not.
    assertTrue(iap.IsConsumable("COINS_100"));
    assertFalse(iap.IsConsumable("NO_ADS"));
  }

  @Test
  public void priceKeepsDigitsAndSeparatorsAndNamesTheCurrency() {
    JNexusInterface app = start(true);
    // A product added to the store after start is still priced when it is requested.
    Device.store.addProduct("coins_500", "500 Coins", "1.234,50 €", 1234500000L, "EUR");
    Device.call(app, "IAP_RequestItemData", "COINS_500,NO_ADS");
    GoogleIAPManager iap = iap(app);
    // The digits and separators of "1.234,50 €" are kept and the euro sign becomes EUR, giving
    // "1.234,50 EUR".
    assertEquals("1.234,50 EUR", iap.GetPrice("coins_500"));
    // An id with no fetched price, and null, both give the text Check price.
    assertEquals("Check price", iap.GetPrice("gems"));
    assertEquals("Check price", iap.GetPrice(null));
  }

  @Test
  public void purchaseResultsAreVerifiedAgainstTheKey() throws Exception {
    JNexusInterface app = start(true);
    // Signs the purchase JSON with a fresh RSA key pair using SHA1withRSA. The helper gets the
    // Base64 of the public key's X.509 encoding, with no line breaks.
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(NO_ADS_PURCHASE.getBytes());
    String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

    IabHelper helper = new IabHelper(app, key);
    IabResult[] result = new IabResult[1];
    Purchase[] purchase = new Purchase[1];
    helper.startSetup(setup -> result[0] = setup);
    Device.settle();
    assertTrue(result[0].isSuccess());
    helper.launchPurchaseFlow(app, "no_ads", "inapp", 7, (r, p) -> { result[0] = r; purchase[0] = p; }, "");
    // Right after launch, the callback has already received USER_CANCELED. The activity results
    // that follow overwrite it.
    assertEquals(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, result[0].getResponse());

    // A result under another request code is not handled and returns false. The matching code 7 is
    // handled, and the correctly signed purchase passes with its token.
    assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, purchaseResult(0, NO_ADS_PURCHASE, signature)));
    assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, purchaseResult(0, NO_ADS_PURCHASE, signature)));
    assertTrue(result[0].isSuccess());
    assertEquals("token-1", purchase[0].getToken());

    // Changed data and a missing signature both end in IABHELPER_VERIFICATION_FAILED.
    helper.handleActivityResult(7, Activity.RESULT_OK, purchaseResult(0, NO_ADS_PURCHASE.replace("1", "2"), signature));
    assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result[0].getResponse());
    helper.handleActivityResult(7, Activity.RESULT_OK, purchaseResult(0, NO_ADS_PURCHASE, null));
    assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result[0].getResponse());
  }

  @Test
  public void cancelledAndRefusedPurchaseResultsCarryNoPurchase() {
    JNexusInterface app = start(true);
    IabHelper helper = new IabHelper(app, "");
    IabResult[] result = new IabResult[1];
    Purchase[] purchase = new Purchase[1];
    helper.startSetup(setup -> { });
    Device.settle();
    helper.launchPurchaseFlow(app, "no_ads", "inapp", 7, (r, p) -> { result[0] = r; purchase[0] = p; }, "");
    // A cancelled screen is still handled, and is reported as USER_CANCELED with no purchase.
    assertTrue(helper.handleActivityResult(7, Activity.RESULT_CANCELED, new Intent()));
    assertEquals(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, result[0].getResponse());
    assertNull(purchase[0]);
    int storeError = 6;
    // A non-zero response code inside an OK result is passed on as the result's response, again
    // with no purchase.
    helper.handleActivityResult(7, Activity.RESULT_OK, purchaseResult(storeError, null, null));
    assertEquals(storeError, result[0].getResponse());
    assertNull(purchase[0]);
  }
}
