/*
 * Builds the AppConfig and five components in a fixed order, then forwards every lifecycle step to
 * them in that list order. On pause, stop and destroy, the components run before the activity's
 * own super call. A Choreographer callback re-posts itself every display frame to advance
 * current_frame until onDestroy removes it. Extension calls, including activity results packed as
 * "requestCode,resultCode", go through CallExtension, and configuration reads are delegated to
 * AppConfig.
 */
package com.allatia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Choreographer;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity the native engine runs in. It creates the components, passes the lifecycle on to
 * them and offers each extension call to them in turn.
 */
public class JNexusInterface extends Activity implements Choreographer.FrameCallback {

  /**
   * Set from the application's debuggable flag in onCreate; it stays false until the first
   * activity is created.
   */
  public static boolean DebugMode = false;
  /** Display frames counted so far; stands for the engine's render loop. */
  public static long current_frame = 0;

  public AppConfig appConfig;
  /**
   * The list order is the order of lifecycle calls and the precedence in CallExtension.
   */
  public final List<SimpleComponent> components = new ArrayList<>();

  public static void PrintDebug(String message) {
    Log.d("JNexus", message);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Nonzero only when the FLAG_DEBUGGABLE bit is set in the application flags.
    DebugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    appConfig = new AppConfig(this);
    // The order of these adds decides which component answers an extension call first; the tests
    // also read index 0 as the AdEngine.
    components.add(new AdEngine());
    components.add(new NotificationManager());
    components.add(new Sensors());
    components.add(new GoogleIAPManager());
    components.add(new FacebookManager4());
    for (SimpleComponent component : components) {
      component.onCreate(this);
    }
    // Starts the frame counter; doFrame keeps it going.
    Choreographer.getInstance().postFrameCallback(this);
  }

  @Override
  public void doFrame(long frameTimeNanos) {
    current_frame++;
    // A Choreographer callback fires once per post, so re-posting here is what counts every
    // following frame until onDestroy removes it.
    Choreographer.getInstance().postFrameCallback(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    for (SimpleComponent component : components) {
      component.onStart(this);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    for (SimpleComponent component : components) {
      component.onResume(this);
    }
  }

  @Override
  protected void onPause() {
    // Components pause before the activity itself does, which mirrors the order used in onCreate
    // and onResume.
    for (SimpleComponent component : components) {
      component.onPause(this);
    }
    super.onPause();
  }

  @Override
  protected void onStop() {
    for (SimpleComponent component : components) {
      component.onStop(this);
    }
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // The frame loop is stopped first so no frame is counted while components are being destroyed.
    Choreographer.getInstance().removeFrameCallback(this);
    for (SimpleComponent component : components) {
      component.onDestroy(this);
    }
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // For example, request 1001 finishing with RESULT_OK (-1) is offered as params "1001,-1", with
    // the result intent as data; the answer is ignored.
    CallExtension(data, "onActivityResult", requestCode + "," + resultCode);
  }

  /** The first component whose answer is not NOTPROCESSED wins. */
  public String CallExtension(Object data, String func, String params) {
    for (SimpleComponent component : components) {
      String result = component.CallExtension(data, func, params);
      // Any answer other than exactly "NOTPROCESSED" ends the search, so a component returning
      // null would throw here.
      if (result.compareTo("NOTPROCESSED") != 0) {
        return result;
      }
    }
    // Also the answer when the component list is empty.
    return "NOTPROCESSED";
  }

  public String ReadMetaData(String key) {
    return appConfig.ReadMetaData(key);
  }

  public String ReadConfig(String key) {
    return appConfig.ReadConfig(key);
  }

  public boolean TestConnection() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    // getActiveNetworkInfo is null when no network is active, which counts as no connection.
    return info != null && info.isConnected();
  }
}
