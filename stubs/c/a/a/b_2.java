/*
 * Stand-in for the ad network SDK (AdColony) under its shrunk name: the SDK's entry point. No ad
 * service is reached; a request for the configured zone is filled at once.
 */
package c.a.a;

import android.content.Context;

public class b_2 {

  private static String app_id = "";
  private static String zone_id = "";

  /** Configures the SDK for one app and zone. */
  public static synchronized void a(Context context, String appId, String zoneId) {
    app_id = appId == null ? "" : appId;
    zone_id = zoneId == null ? "" : zoneId;
  }

  /** Requests an ad for the zone; the listener hears whether it was filled. */
  public static void a(String zoneId, l listener) {
    boolean filled;
    synchronized (b_2.class) {
      filled = !app_id.isEmpty() && !zone_id.isEmpty() && zone_id.equals(zoneId);
    }
    if (filled) {
      listener.onRequestFilled(new k(listener));
    } else {
      listener.onRequestNotFilled(new m());
    }
  }
}
