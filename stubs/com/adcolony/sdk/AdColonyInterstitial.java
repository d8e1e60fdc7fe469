/* Stand-in for the ad network SDK (AdColony): one fetched fullscreen ad. */
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

public class AdColonyInterstitial {

  private final AdColonyInterstitialListener listener;
  private boolean shown;

  AdColonyInterstitial(AdColonyInterstitialListener listener) {
    this.listener = listener;
  }

  /** Shows the ad once: it opens now and closes when the main thread next runs. */
  public boolean show() {
    if (shown) {
      return false;
    }
    shown = true;
    listener.onOpened(this);
    new Handler(Looper.getMainLooper()).post(() -> listener.onClosed(this));
    return true;
  }
}
