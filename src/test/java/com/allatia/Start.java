package com.allatia;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: runs the app under Robolectric and hands it the calls of -Dcalls, split
 * at '|', each NAME or NAME=PARAMS. The call RESULT=CODE[;key=value...] answers the last screen
 * that the app started for a result (CODE -1 is OK, 0 cancelled) with those extras.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void run() {
    ShadowLog.stream = System.out;
    Device.install(true, true);
    JNexusInterface app = Device.start();
    String calls = System.getProperty("calls", "");
    for (String call : calls.isEmpty() ? new String[0] : calls.split("\\|")) {
      int eq = call.indexOf('=');
      String func = eq < 0 ? call : call.substring(0, eq);
      String params = eq < 0 ? "" : call.substring(eq + 1);
      String answer;
      if (func.equals("RESULT")) {
        String[] fields = params.split(";");
        Intent data = new Intent();
        for (int i = 1; i < fields.length; i++) {
          String[] kv = fields[i].split("=", 2);
          data.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
        }
        answer = Device.answerScreen(app, Integer.parseInt(fields[0]), data) ? "delivered" : "no screen waiting";
      } else {
        answer = Device.call(app, func, params);
      }
      System.out.println(">>> " + call + " -> " + answer);
    }
    System.out.println(">>> reached NativeFunctions: " + NativeFunctions.received);
  }
}
