/*
 * Connects the host game's string command interface to Play in-app billing v3 through an
 * IabHelper. onCreate starts an asynchronous setup, and onIabSetupFinished marks the billing as
 * ready. An IAP_RequestItemData call that arrives before then is parked in a single pending slot
 * and replayed afterwards. Commands reach CallExtension as a name plus comma-separated arguments,
 * and item ids are mapped between game ids and store SKUs through in-app-purchases.xml. Billing
 * calls are posted to the UI thread, and their results return through onIabPurchaseFinished and
 * onQueryInventoryFinished, which report to NativeFunctions, consume consumables and start a
 * background verification request. purchase_pending, last_purchase, full_item_list and the cached
 * inventory are shared across these callbacks.
 */
package com.allatia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.allatia.googleiapv3.IabHelper;
import com.allatia.googleiapv3.IabResult;
import com.allatia.googleiapv3.Inventory;
import com.allatia.googleiapv3.Purchase;
import com.allatia.googleiapv3.SkuDetails;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class GoogleIAPManager implements SimpleComponent, IabHelper.OnIabSetupFinishedListener,
										 IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener
{
	/**
	 * Opened lazily, on the first ReadIAPXMLValue call.
	 */
	public XmlReader google_iap_xml;
	/**
	 * A second reader over the same file, created lazily by IsConsumable.
	 */
	public XmlReader iap_details_xml;
	public JNexusInterface mparent;
	public IabHelper iap_helper;
	/**
	 * Allows one purchase flow at a time; every purchase callback path clears it.
	 */
	public boolean purchase_pending=false;
	public boolean is_google_iap_xml_open;
	public boolean iap_initialized=false;
	/**
	 * The game id as passed to IAP_PurchaseItem. Callbacks fall back to it when a SKU cannot be
	 * mapped, or when the store returns no purchase.
	 */
	public String last_purchase="";
	/**
	 * Holds a single slot, so a second early request overwrites the first; the slot is replayed
	 * once setup succeeds.
	 */
	public String PendingCommand = "";
	public String PendingArgs = "";
	/**
	 * Set by GetGoogleID from the first character of the last id it mapped, and used by GetNexusID
	 * to restore that case on ids going back to the game.
	 */
	public boolean incoming_ids_are_uppercase = true;
	/**
	 * Null until the first successful inventory query; GetSkuDetails and GetPrice depend on it
	 * being filled.
	 */
	public List<SkuDetails> skuDetailses;
	/**
	 * Replaced on each successful inventory query and updated after non-consumable purchases and
	 * consumes.
	 */
	public Inventory mOwnedItems;
	public final String EMPTY_PRICE_TAG = "Check price";
	
	/**
	 * The dialog ids that ShowDialog switches on.
	 */
	public static final int DIALOG_CANNOT_CONNECT_ID = 1;
	public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	public static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;
	
	
	public String TAG = "IAP3";
	public final String EVENT_IAP_PURCHASED = "INTERNAL_IAP_PURCHASED";
	
	public enum Managed {
		MANAGED,
		UNMANAGED,
		SUBSCRIPTION,
	}
	
	/**
	 * Reads the license key from config and starts the asynchronous setup. If startSetup throws,
	 * the error is only logged, iap_initialized stays false, and later requests answer NO.
	 */
	public void onCreate(JNexusInterface parent)
	{
		mparent = parent;
		String base64EncodedPublicKey = parent.ReadConfig("game.licensekey");
		google_iap_xml = new XmlReader(parent);
		is_google_iap_xml_open = false;
		
		iap_helper = new IabHelper(parent, base64EncodedPublicKey);
		
		iap_helper.enableDebugLogging(JNexusInterface.DebugMode);
		try {
			iap_helper.startSetup(this);
		}
		catch (Exception x) {
			Log(x.getMessage());
		}		
	}

	@Override
	public void onIabSetupFinished(final IabResult result) {
		
		Log("Setup finished.");

		// On failure the pending command is kept but not replayed here.
		if (!result.isSuccess()) {
			// Oh noes, there was a problem.
			complain("Problem setting up in-app billing: " + result);
			return;
		}

		// Notifies native code only on the first successful setup.
		if (iap_initialized==false) {
			NativeFunctions.iap_setinitialized();
		
		}
		iap_initialized = true;
		
		// Replay a request that arrived before setup was done
		if (PendingCommand!= null && PendingCommand.length()>0) {
			Log("Proceeding with pending command.");
			// The slot is cleared before the replay so the command runs once and is not replayed
			// again later.
			String iCommand = PendingCommand;
			String iParameter = PendingArgs;
			PendingCommand = "";
			PendingArgs = "";
			CallExtension(mparent, iCommand, iParameter);
		}
	}	
	
	public void onDestroy(JNexusInterface parent)
	{
		Log.d(TAG, "Destroying helper.");
        if (iap_helper != null) 
        	iap_helper.dispose();
        iap_helper = null;
	}
	
	public void onPause(JNexusInterface parent)
	{
		
	}
	public void onResume(JNexusInterface parent)
	{
		
	}
	public void onStart(JNexusInterface parent)
	{
		
	}
	public void onStop(JNexusInterface parent)
	{
		
	}
	
	/**
	 * Dispatches on the command name and answers YES, NO or NOTPROCESSED. NOTPROCESSED marks an
	 * unknown command, so another component can take it. YES from the async commands means only
	 * that the work was queued.
	 */
	public String CallExtension(Object data, String func, String args)
	{
		if (func.compareTo("onActivityResult")==0) {
			try {
				// Args are "requestCode,resultCode" and data is the result Intent. A parse error
				// or a helper exception is swallowed, and every path through this branch ends at
				// the final NOTPROCESSED.
				String[] ResultValue = args.split(",");
				int requestCode = Integer.parseInt(ResultValue[0]);
				int resultCode = Integer.parseInt(ResultValue[1]);
				if (!iap_helper.handleActivityResult(requestCode, resultCode, (Intent) data)) 
					return "NOTPROCESSED";
			}
			catch (Exception x) {
			}
		}		
		else if (func.compareTo("IAP_RequestItemData")==0) {
			JNexusInterface.PrintDebug("GoogleIAP Manager: "+func+"("+args+")");

			// For example "GEMS_10,GEMS_50" becomes two game ids, which are then mapped in place
			// to lowercased SKUs.
			String[] NexusIDs  = args.split(",");
			
			// Parks the request; onIabSetupFinished replays it through this same method.
			if (PerformSanityCheck() == false) {
				PendingCommand = func;
				PendingArgs = args;
				return "NO";
			}
						
			for (int i=0;i<NexusIDs.length;i++) {
				// Each call also resets incoming_ids_are_uppercase, so the last id in the list
				// decides the case used for replies.
				String google_id = GetGoogleID(NexusIDs[i]);
				NexusIDs[i] = google_id;
			}
			
			// Replaces the shared list that IAP_RestorePurchases and the failure path re-query, so
			// a restore before any item request queries an empty list.
			full_item_list.clear();
			full_item_list.addAll(Arrays.asList(NexusIDs));
			final GoogleIAPManager self = this;
			Runnable runnable = new Runnable(){
			    public void run() {
			         iap_helper.queryInventoryAsync(true, full_item_list, self);
			    }
			};
			// The results arrive later in onQueryInventoryFinished.
			mparent.runOnUiThread(runnable);

		
			return "YES";
		}
		else if (func.compareTo("IAP_IsAvailable")==0) {
			JNexusInterface.PrintDebug("GoogleIAP Manager: "+func+"("+args+")");
			if (iap_initialized==true)
				return "YES";
			else 
				return "NO";
		}
		else if (func.compareTo("IAP_IsOffersSupported")==0) {
			JNexusInterface.PrintDebug("GoogleIAP Manager: "+func+"("+args+")");
			return "NO";
		}
		else if (func.compareTo("IAP_OpenOffers")==0) {
			JNexusInterface.PrintDebug("GoogleIAP Manager: "+func+"("+args+")");
			return "NO";
		}
		else if (func.compareTo("IAP_RestorePurchases")==0) {
			JNexusInterface.PrintDebug("GoogleIAP Manager: "+func+"("+args+")");
			// Runs without the initialization check and re-queries the last requested items; owned
			// items are then reported through onQueryInventoryFinished.
			try {
				final GoogleIAPManager self = this;
				Runnable runnable = new Runnable(){
				    public void run() {
				         iap_helper.queryInventoryAsync(true, full_item_list, self);
				    }
				};
				mparent.runOnUiThread(runnable);

			} catch (Exception x) {
				Log("IAP_RestorePurchases at error "+x.getMessage());
			} 
			return "YES";
		}
		else if (func.compareTo("IAP_PurchaseItem")==0) {
			JNexusInterface.PrintDebug("GoogleIAP Manager: "+func+"("+args+")");

			// Unlike item requests, purchases made before setup are refused, not parked.
			if (PerformSanityCheck() == false)
				return "NO";
			
			if (purchase_pending) {
				Log("Purchase still pending");
				return "NO";
			}
		
			// Logged before the busy check of the flow itself, so every accepted attempt is
			// recorded as Initiated.
			mparent.CallExtension(null, "LogEvent", "IAP,"+args+",Initiated");			
			
			// Set before the flow is posted and cleared only by the purchase callback or the catch
			// below.
			purchase_pending = true;
			last_purchase = args;
			Log(iap_helper+".launchPurchaseFlow("+mparent+", "+args+", inapp, 101010, "+this+", )");
			try {
				final String final_value = GetGoogleID(args);
				final GoogleIAPManager self = this;
				Runnable runnable = new Runnable(){
				    public void run() {
				    	// Request code 101010 must come back through the onActivityResult command
				    	// for the helper to finish the flow.
				    	iap_helper.launchPurchaseFlow(mparent,final_value,"inapp",101010,self,"");
				    }
				};
				mparent.runOnUiThread(runnable);

			}
			catch (Exception x) {
				purchase_pending = false;
				NativeFunctions.iap_usercancel(last_purchase);
				Log("IAP_PurchaseItem at error "+x.getMessage());
			} 

			return "YES";
		}
		return "NOTPROCESSED";
	}
	
	/**
	 * Checks run in order: already owned, then missing purchase, then user cancel, then other
	 * failure, then payload check, and only then the success grant. A consumable is granted only
	 * after its consume finishes.
	 */
	public void onIabPurchaseFinished(final IabResult result, final Purchase fPurchase) {
		Log.d(TAG, "Purchase finished: " + result + ", purchase: " + fPurchase);

		// 7: item already owned
		if (result.getResponse() == 7) {
			complain("Item already owned: " + result);
			alert("Item already owned, attempting to restore purchase.");
			
			mparent.CallExtension(null, "LogEvent", "IAP,"+last_purchase+",ItemAlreadyOwned");
		
			String tPrice = "";
			if (fPurchase != null)
				tPrice = GetPrice(fPurchase.getSku());
			try {
				tPrice.getBytes("ISO-8859-15");
			}
			catch (Exception x) {
				Log("Error in Price: "+last_purchase+" "+tPrice);
			}
			NativeFunctions.iap_purchaseitem(last_purchase,true);
			if (fPurchase != null) {
				String nexus_id  = GetNexusID(fPurchase.getSku());
				if (IsConsumable(nexus_id)) {
					Log(nexus_id+" is consumable, consuming...");
					iap_helper.consumeAsync(fPurchase, new IabHelper.OnConsumeFinishedListener() {
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							Log.d(TAG, "Purchase successful, item consumed.");
							Runnable verifier = new Runnable() {
								public void run() {
									VerifyAndLog(fPurchase);
								}
							};
							new Thread(verifier).start();

							mparent.CallExtension(null, "LogEvent", "IAP,"+GetNexusID(purchase.getSku())+",Purchased");
							NativeFunctions.iap_purchaseitem(GetNexusID(purchase.getSku()),true);
							purchase_pending = false;
							return;
						}
					});
				}
			}
			// For a consumable this runs right after consumeAsync is started, so the flag is
			// already clear before the consume callback sets it again.
			purchase_pending = false;
			return;
		}

		// Any other response without a purchase object is reported as a cancel of last_purchase.
		if (fPurchase == null) {
			complain("Error purchasing: " +result);
			purchase_pending = false;
			NativeFunctions.iap_usercancel(last_purchase);
			return;
		}
		
		String nexus_id  = GetNexusID(fPurchase.getSku());
		// An unmapped or empty lookup falls back to the id the game asked for.
		if (nexus_id == null || nexus_id.isEmpty())
			nexus_id = last_purchase;

		// Response 1 is treated as a user cancellation and logged as an abort rather than a failed
		// purchase.
		if (result.getResponse() == 1) {
			complain("User cancelled: " + result);
			purchase_pending = false;
			
			mparent.CallExtension(null, "LogEvent", "IAP,"+nexus_id+",UserAbortedPurchase");
			NativeFunctions.iap_usercancel(nexus_id);			
			return;
		}
		else if (result.isFailure()) {
			complain("Error purchasing: " + result);
			purchase_pending = false;
			NativeFunctions.iap_purchaseitem(nexus_id,false);
			try {
				// Re-queries inventory so native code gets fresh ownership status after a failed
				// purchase.
				iap_helper.queryInventoryAsync(true, full_item_list, this);
			} catch (Exception x) {
				Log(x.getMessage());
			} 
			return;
		}
		else if (!verifyDeveloperPayload(fPurchase)) {
			complain("Error purchasing. Authenticity verification failed.");
			purchase_pending = false;
			NativeFunctions.iap_purchaseitem(nexus_id,false);
			return;
		}

		if (IsConsumable(nexus_id)) {
			Log(nexus_id+" is consumable, consuming...");
			// Success is reported only in the consume callback, using the SKU mapped back to a
			// game id.
			iap_helper.consumeAsync(fPurchase, new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					Log.d(TAG, "Purchase successful, item consumed.");
					Runnable verifier = new Runnable() {
						public void run() {
							VerifyAndLog(fPurchase);
						}
					};
					new Thread(verifier).start();

					mparent.CallExtension(null, "LogEvent", "IAP,"+GetNexusID(purchase.getSku())+",Purchased");
					NativeFunctions.iap_purchaseitem(GetNexusID(purchase.getSku()),true);
					purchase_pending = false;
					return;
				}
			});
		}
		else {
			Log(nexus_id+" is not consumable");
			Log.d(TAG, "Purchase successful.");
			// Verification does network I/O, so it runs on its own thread and does not delay the
			// grant below.
			Runnable verifier = new Runnable() {
				public void run() {
					VerifyAndLog(fPurchase);
				}
			};
			new Thread(verifier).start();
			mparent.CallExtension(null, "LogEvent", "IAP,"+nexus_id+",Purchased");
			NativeFunctions.iap_purchaseitem(nexus_id,true);

			// Keeps the cached inventory current; this relies on an earlier inventory query having
			// set mOwnedItems.
			mOwnedItems.addPurchase(fPurchase);
			purchase_pending = false;
			return;
		}
	}
	
	/** The developer payload is read but not checked; every purchase is accepted. */
	public boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}

	/**
	 * Caches the inventory and SKU details, then reports each SKU that has details. An owned
	 * consumable is first reported as not owned, then consumed and granted through
	 * iap_purchaseitem once the consume finishes.
	 */
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

		Log.d(TAG, "Query inventory finished.");

		if (result.isFailure()) {
		    complain("Failed to query inventory: " + result);
		    return;
		} else if (inventory == null) {
			complain("Failed to query inventory, inventory is null.");
			return;
		}

		mOwnedItems = inventory;

		skuDetailses = inventory.getAllSku();

		Log("Query inventory was successful.");

		for (SkuDetails details : skuDetailses)
			Log(details.getSku());

		for (final SkuDetails details : mOwnedItems.getAllSku()) {

			final String google_id = details.getSku();
			final String nexus_id = GetNexusID(google_id);

			final Purchase purchase = inventory.getPurchase(google_id);
			boolean owned = (purchase==null)?false:true;
			String tPrice = GetPrice(google_id);
			// Stays empty if the price text cannot be encoded, so native code receives an empty
			// price.
			byte [] ePrice = new byte[0];
			try {
				ePrice = tPrice.getBytes("ISO-8859-15");
			}
			catch (Exception x) {
				Log("Error in Price: "+nexus_id+" "+tPrice);
			}

			if (IsConsumable(nexus_id) && purchase != null) {
				NativeFunctions.iap_updateitemstatus(nexus_id, false, ePrice);
				Log("found consumable, consuming it..");

				iap_helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						Log(String.format("iap_purchaseitem(%s, true)", nexus_id));
						NativeFunctions.iap_purchaseitem(nexus_id, true);
						// Removes the consumed purchase from the cache so later checks no longer
						// see it as owned.
						if (mOwnedItems.hasPurchase(google_id))
							mOwnedItems.erasePurchase(google_id);
					}
				});
				continue;
			}
			
			NativeFunctions.iap_updateitemstatus(nexus_id, owned, ePrice);
		}
	}

	/**
	 * Finds the node whose google_iap attribute equals the SKU and returns its id, or the SKU
	 * itself when none matches. Example: SKU "gems_10" with node id "Gems_10" and the flag true
	 * gives "GEMS_10".
	 */
	public String GetNexusID(String google_item) {
		Log("GetNexusID(" + google_item + ")");
		String nexus_id = ReadIAPXMLValue("/root/array[@id='ITEMS']/node[@google_iap='"+google_item+"']/@id");
		if (nexus_id  != null && !nexus_id.isEmpty())
			google_item = nexus_id;
		Log("returning " + google_item);
		String id = incoming_ids_are_uppercase ? google_item.toUpperCase() : google_item.toLowerCase();
		Log("returning " + id);
		return id;
	}

	/**
	 * Requires a non-empty id, because codePointAt(0) throws on an empty string. Example:
	 * "GEMS_10" sets the flag true, and a node google_iap of "Gems.Ten" returns "gems.ten"; with
	 * no node it returns "gems_10".
	 */
	public String GetGoogleID(String nexus_item) {
		Log("GetGoogleID(" + nexus_item + ")");
		int c = nexus_item.codePointAt(0);
		if (Character.isUpperCase(c))
			incoming_ids_are_uppercase = true;
		else
			incoming_ids_are_uppercase = false;
		Log("Character.isUpperCase(" + c + ") = " + Character.isUpperCase(c));
		String google_item = ReadIAPXMLValue("/root/array[@id='ITEMS']/node[@id='"+nexus_item+"']/@google_iap");
		if (google_item  != null && !google_item.isEmpty())
			nexus_item = google_item;
		Log("returning " + nexus_item.toLowerCase());
		return nexus_item.toLowerCase();
	}
		
	/**
	 * Keeps only digits, commas and dots from the formatted price and appends the currency code.
	 * For example "US$4.99" with USD gives "4.99 USD". A null id or unknown SKU gives
	 * EMPTY_PRICE_TAG.
	 */
	public String GetPrice(String google_id) {
		if (google_id == null) {
			Log("GetPrice returns null, no google_id");
			return EMPTY_PRICE_TAG;
		}

		SkuDetails details = GetSkuDetails(google_id);

		if (details == null) {
			// No Google IAP details for this item. Do not return a price.
			return EMPTY_PRICE_TAG;
		}

		String price = details.getPrice();

		Log("Starting price is "+price);

		StringBuilder sb = new StringBuilder();
		final String validChars = "0123456789,.";

		Log("Starting index " + 0);
		for (int i = 0, size = price.length(); i < size; i++) {
			// keep only digits and separators
			char currentChar = price.charAt(i);
			Log("Current char is " + currentChar);
			if (validChars.indexOf(currentChar) >= 0)
				sb.append(currentChar);
		}
		price = sb.toString() + " " + details.getCurrencyCode();

		Log("Returning price " + price);
		return price;
	}

	/**
	 * A linear search for an exact, case-sensitive SKU match; it returns null when nothing
	 * matches.
	 */
	public SkuDetails GetSkuDetails(String google_id) {
		for (SkuDetails details : skuDetailses) {
			if (!(details.getSku().compareTo(google_id)==0))
				continue;
			// Found the item to match
			return details;
		}

		return null;
	}

	/**
	 * Converts the micro price to currency units and applies a 0.7 factor. For example, 4990000
	 * micros gives price 4.99 and amount about 3.493. The comma-joined details are then sent as
	 * the internal purchase event with a quantity of 1. Errors are logged as an EXCEPTION event.
	 */
	public void NotifyApsalar(Purchase purchase) {
		if (purchase==null) {
			Log("NotifyApsalar: no purchase found");
			mparent.CallExtension(null, "LogEvent", "NotifyApsalar,EXCEPTION,no purchase found");
			return;
		}
		try {

			SkuDetails details = GetSkuDetails(purchase.getSku());
			if (details==null) {
				Log("error: no SkuDetails found");
			}

			int price = Integer.parseInt(details.getMicroPrice());
			String item_id = details.getSku();
			String item_name = details.getTitle();
			String item_type = details.getType();

			String currency_code =  details.getCurrencyCode();
			final float price_float = (float)price / (float)1000000;
			final float margin = 0.7f;
			final float amount = price_float * margin;
				
				
			// Report the purchase through the internal purchase event.
			String message = item_id+","+item_name+","+item_type+","+currency_code+","+1+","+price_float+","+amount;
			mparent.CallExtension(this, EVENT_IAP_PURCHASED, message);
		}
		catch (Exception x) {
			Log("Error:"+x.getMessage());
			mparent.CallExtension(null, "LogEvent", "NotifyApsalar,EXCEPTION,"+x.getMessage());
		}
	}
	
	/**
	 * Sends a GET with package name, SKU and token, then parses a flat brace-wrapped key:value
	 * reply. It returns true only on the success branch, which also reports the purchase event;
	 * every other outcome logs an event and returns false.
	 */
	public boolean VerifyAndLog(Purchase purchase) {		
		if (purchase==null)
			return false;				
			
		Log("VerifyAndLog("+purchase+")");
		String result = null;
		String error_message = "";
		String package_name = mparent.getPackageName();
		String productid = purchase.getSku();
		String token = purchase.getToken();
		String url_string = String.format("http://iap-verify.example/?packageName=%s&productId=%s&purchaseToken=%s",package_name, productid, token);			
		
		Log(" url_string = "+url_string);
		
		try {
		URL url = new URL(url_string);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try {
		    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		    // The \A delimiter makes the whole stream a single token, so the full body is read at
		    // once.
		    Scanner s = new Scanner(in).useDelimiter("\\A");
		    result = s.hasNext() ? s.next() : "";
		} finally {
				urlConnection.disconnect();
	    }
		}
		catch (Exception x2) {
			try {
				x2.printStackTrace();
				error_message = x2.getMessage();
			}
			catch (Exception x5) {
				Log("Exception1 "+x5.getMessage());
				error_message = x5.getMessage();
			}
		}
		
		
		boolean verified =false;
		 
		try {
			if (result != null) {
			
			Log("VerifyAndLog "+result);
	
			// Parse the response into key/value fields and log the verification result
			
			if (result.startsWith("{") && result.endsWith("}")) {
				result = result.substring(1);
				result = result.substring(0,result.length()-1);
		
				// Splits on every comma and colon, so it assumes neither appears inside keys or
				// values. A pair without a colon throws, and that throw is caught below as an
				// EXCEPTION.
				String[] pairs = result.split(",");
				Map<String, String> verification_results = new HashMap<String, String>();
				for (int i=0;i<pairs.length;i++) {
					String pair = pairs[i];
					String[] keyvalue = pair.split(":");
					verification_results.put(keyvalue[0].trim(), keyvalue[1].trim());
				}
		
				// We either have error status fields or success status fields
				// If we have error status fields use them while logging
				if (verification_results.containsKey("error_status")) {
					// verification failed
					try {
						Log("verifying failed, not logging");
						Log("  error_status "+verification_results.get("error_status"));
						Log("  error_type "+verification_results.get("error_type"));
						Log("  error_reason "+verification_results.get("error_reason"));				
						mparent.CallExtension(null, "LogEvent", "IAP_VERIFY,"+productid+",FAILED,error_status,"+verification_results.get("error_status")+",error_type,"+verification_results.get("error_type")+",error_reason,"+verification_results.get("error_reason"));
						verified = true;
					}
					catch (Exception x3) {
						error_message = x3.getMessage();
					}
				}
				else {
					// verification succeeded
					boolean consumption_state = false;
					boolean purchase_state = false;
					long pur_time = 0;
					
					// Keys are matched with their u'...' prefix exactly as they appear in the
					// reply. A missing purchaseState counts as true.
					consumption_state = verification_results.containsKey("u'consumptionState'") && verification_results.get("u'consumptionState'").compareTo("1")==0;
					purchase_state = !verification_results.containsKey("u'purchaseState'") || verification_results.get("u'purchaseState'").compareTo("1")==0;
					String kind = verification_results.containsKey("u'kind'") ? verification_results.get("u'kind'") : "";
					String pur_time_s = verification_results.containsKey("u'purchaseTime'") ? verification_results.get("u'purchaseTime'") : "";
					// Strips the u' and ' wrappers from the time value. A missing purchaseTime
					// parses an empty string, throws, and ends in the EXCEPTION event.
					pur_time = Long.parseLong(pur_time_s.replace("u'","").replace("'",""));
					
					Log("Verification successful");
					Log("  consumption "+(consumption_state?"true":"false"));
					Log("  purchaseState "+(purchase_state?"true":"false"));
					Log("  kind "+kind);
					Log("  pur_time "+pur_time);
					mparent.CallExtension(null, "LogEvent", "IAP_VERIFY,"+productid+",SUCCESS");
					verified = true;
						
					NotifyApsalar(purchase);
					return true;
				}
			}
			}
		} catch (Exception x4) {
			Log(x4.getMessage());
			error_message = x4.getMessage();
		} 
		
		// Reached when neither branch logged a result, such as a network error, a non-brace reply
		// or a parse error.
		if (!verified) 
			mparent.CallExtension(null, "LogEvent", "IAP_VERIFY,"+productid+",EXCEPTION,error_message,"+error_message);	
		return false;
	}

	/**
	 * Opens the file on first use and reads the type attribute of the node whose id matches. The
	 * match is exact and case-sensitive against "CONSUMABLE".
	 */
	public boolean IsConsumable(String Id) {
		if (iap_details_xml==null) {
			iap_details_xml = new XmlReader(mparent);
			iap_details_xml.OpenFilePak("in-app-purchases/in-app-purchases.xml");
		}
		String Value = iap_details_xml.ReadNodeValue("/root/array[@id='ITEMS']/node[@id='"+Id+"']/@type");
		return ("CONSUMABLE".compareTo(Value) == 0);
	}

	/**
	 * Every gate on iap_initialized goes through here; only onIabSetupFinished sets it.
	 */
	public boolean PerformSanityCheck() {
		if (iap_initialized==false) {
			Log("IAP not yet initialized. Cancelling request");
			return false;
		}
		return true;
	}

	/**
	 * A failed open returns "" and is retried on the next call, because the open flag stays false.
	 */
	public String ReadIAPXMLValue(String XPath)
	{
		if (is_google_iap_xml_open != true) {
			if (google_iap_xml.OpenFilePak("in-app-purchases/in-app-purchases.xml")!=true) {
				Log("IAP Setup error: in-app-purchases/in-app-purchases.xml not found");
				return "";
			}
			else {
				is_google_iap_xml_open = true;
			}
		}
		return google_iap_xml.ReadNodeAttribute(XPath);
	}

	/**
	 * An unknown id still shows a dialog, with an empty title and message.
	 */
	public void ShowDialog(int id){
		String iDialogTitle = "";
		String iDialogText = "";

		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			iDialogTitle = "Can't connect to Play Store";
			iDialogText = "This app cannot connect to Play Store.\n" +
							"Your version of Play Store may be out of date.\n" +
							"You can continue to use this app but you\n" +
							"won't be able to make purchases.";
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			iDialogTitle = "Can't make purchases";
			iDialogText = "The Play Store billing\n" +
							"service is not available at this time.  You can continue to use this app but you\n" +
							"won't be able to make purchases.";
			break;
		case DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID:
			iDialogTitle = "Can't purchase subscriptions";
			iDialogText = "The Play Store billing\n" +
							"service on this device does not support subscriptions at this time.";
			break;
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mparent);
		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialogBuilder.setTitle(iDialogTitle);
		dialogBuilder.setMessage(iDialogText);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	public void complain(String message) {
		Log.e(TAG, "**** Error: " + message);
	}

	/**
	 * Posted to the UI thread because billing callbacks may call it from elsewhere.
	 */
	public void alert(final String message) {
		Runnable runnable = new Runnable(){
		    public void run() {
		         AlertDialog.Builder bld = new AlertDialog.Builder(mparent);
				bld.setMessage(message);
				bld.setNeutralButton("OK", null);
				Log.d(TAG, "Showing alert dialog: " + message);
				bld.create().show();
		    }
		};
		mparent.runOnUiThread(runnable);
	}

	private void Log(String Msg)
	{
		JNexusInterface.PrintDebug("IAP3: "+Msg);
	}
	/**
	 * Filled only by IAP_RequestItemData and read by the restore and failure re-queries.
	 */
	public final ArrayList<String> full_item_list = new ArrayList<String>();
}
