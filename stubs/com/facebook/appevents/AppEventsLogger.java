/* Stand-in for the Facebook SDK (a sign-in service that can't be reached here): app events, logged only. */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

  public static void activateApp(Context context, String applicationId) {
    Log.d("AppEventsLogger", "activateApp " + applicationId);
  }

  public static void deactivateApp(Context context) {
    Log.d("AppEventsLogger", "deactivateApp");
  }
}
