/*
 * Stand-in for the ad network SDK (AdColony): the SDK's entry point. No ad service is reached; a
 * request for the configured zone is filled at once.
 */
package com.adcolony.sdk;

import android.content.Context;

public class AdColony {

  private static String app_id = "";
  private static String zone_id = "";

  /** Configures the SDK for one app and zone. */
  public static synchronized void configure(Context context, String appId, String zoneId) {
    app_id = appId == null ? "" : appId;
    zone_id = zoneId == null ? "" : zoneId;
  }

  /** Requests an ad for the zone; the listener hears whether it was filled. */
  public static void requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
    boolean filled;
    synchronized (AdColony.class) {
      filled = !app_id.isEmpty() && !zone_id.isEmpty() && zone_id.equals(zoneId);
    }
    if (filled) {
      listener.onRequestFilled(new AdColonyInterstitial(listener));
    } else {
      listener.onRequestNotFilled(new AdColonyZone());
    }
  }
}
