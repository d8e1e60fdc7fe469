/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be reached here): set-up, which only
 * reads the app id from the manifest and logs.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class FacebookSdk {

  private static String applicationId = "";

  public static synchronized void sdkInitialize(Context context) {
    try {
      Bundle metaData = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      Object id = metaData == null ? null : metaData.get("com.facebook.sdk.ApplicationId");
      applicationId = id == null ? "" : id.toString();
    } catch (PackageManager.NameNotFoundException e) {
      applicationId = "";
    }
    Log.d("FacebookSdk", "sdkInitialize, application id " + applicationId);
  }

  public static synchronized String getApplicationId() {
    return applicationId;
  }

  public static void setIsDebugEnabled(boolean enabled) {
    Log.d("FacebookSdk", "debug " + enabled);
  }
}
