/*
 * Stand-in for the support library's notification builder under its shrunk name. The fields are
 * set directly by the caller; a() hands them on to android.app.Notification.Builder.
 */
package b.e.d;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class e {

  private final Context context;
  private final String channel_id;
  /** Title. */
  public CharSequence d;
  /** Text. */
  public CharSequence e;
  /** Content intent. */
  public PendingIntent f;
  /** Colour, ARGB. */
  public int C = 0;
  /** The notification being built: its icon, when, defaults and flags are kept. */
  public Notification N = new Notification();

  public e(Context context, String channelId) {
    this.context = context;
    this.channel_id = channelId;
    N.when = System.currentTimeMillis();
  }

  public static CharSequence a(CharSequence text) {
    return text;
  }

  public void a(int flag, boolean set) {
    if (set) {
      N.flags |= flag;
    } else {
      N.flags &= ~flag;
    }
  }

  public Notification a() {
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, channel_id)
        : new Notification.Builder(context);
    Notification built = builder
        .setSmallIcon(N.icon)
        .setWhen(N.when)
        .setContentTitle(d)
        .setContentText(e)
        .setContentIntent(f)
        .setColor(C)
        .setDefaults(N.defaults)
        .build();
    built.flags |= N.flags;
    return built;
  }
}
