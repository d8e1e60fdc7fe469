/* Stand-in for the ad network SDK (AdColony) under its shrunk name: one fetched fullscreen ad. */
package c.a.a;

import android.os.Handler;
import android.os.Looper;

public class k {

  private final l listener;
  private boolean shown;

  k(l listener) {
    this.listener = listener;
  }

  /** Shows the ad once: it opens now and closes when the main thread next runs. */
  public boolean b() {
    if (shown) {
      return false;
    }
    shown = true;
    listener.onOpened(this);
    new Handler(Looper.getMainLooper()).post(() -> listener.onClosed(this));
    return true;
  }
}
