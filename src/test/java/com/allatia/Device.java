package com.allatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

/** Sets up what a phone would hold, starts the app as Android does, and lets it go idle. */
final class Device {

  static BillingStore store;
  static ActivityController<JNexusInterface> controller;

  /** The Play Store's billing service with a few products, and a rotation-vector sensor. */
  static void install(boolean billing, boolean sensor) {
    Application app = RuntimeEnvironment.getApplication();
    NativeFunctions.received.clear();
    // Frames come only as the clock moves (idleFor), as on a phone, not at every idle.
    ShadowChoreographer.setPaused(true);
    if (billing) {
      store = new BillingStore();
      store.addProduct("coins_100", "100 Coins", "€0.99", 990000, "EUR");
      store.addProduct("no_ads", "No Ads", "€2.49", 2490000, "EUR");
      shadowOf(app).setComponentNameAndServiceForBindService(
          new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
    }
    if (sensor) {
      shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }
  }

  static JNexusInterface start() {
    controller = Robolectric.buildActivity(JNexusInterface.class).setup();
    settle();
    return controller.get();
  }

  /**
   * Runs the main looper a frame at a time (a frame also lifts the view system's sync barrier) and
   * waits for the app's own background threads, until all is idle.
   */
  static void settle() {
    for (int round = 0; round < 200; round++) {
      shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
      boolean busy = false;
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (thread.isAlive() && (thread.getName().startsWith("ADS_") || thread.getName().startsWith("IAB_"))) {
          busy = true;
          try {
            thread.join(1000);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
      }
      if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
        return;
      }
    }
  }

  /** Lets n display frames pass. */
  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }
  }

  static String call(JNexusInterface app, String func, String params) {
    String answer = app.CallExtension(null, func, params);
    settle();
    return answer;
  }

  /** Answers the last screen started for a result, as Android delivers it to the activity. */
  static boolean answerScreen(JNexusInterface app, int resultCode, Intent data) {
    ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
    if (started == null) {
      return false;
    }
    shadowOf(app).receiveResult(started.intent, resultCode, data);
    settle();
    return true;
  }
}
