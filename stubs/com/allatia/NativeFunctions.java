/*
 * Stand-in for the native game engine, which is not rebuilt here. It keeps and prints what the
 * Java layer reports to the engine, and reads the game's data files from the class path.
 */
package com.allatia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeFunctions {

  /** Every report, in arrival order, as a line of text. */
  public static final List<String> received = new ArrayList<>();
  /** The last value of each key state. */
  public static final Map<Integer, Float> keystates = new HashMap<>();

  private static synchronized void receive(String line) {
    received.add(line);
    System.out.println("NativeFunctions." + line);
  }

  private static String text(byte[] bytes) {
    return bytes == null ? "" : new String(bytes, StandardCharsets.ISO_8859_1);
  }

  public static byte[] read_file_in_pak(String path) throws IOException {
    InputStream in = NativeFunctions.class.getClassLoader().getResourceAsStream(path);
    if (in == null) {
      throw new IOException(path + " not found in the game data");
    }
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      stream.transferTo(out);
      return out.toByteArray();
    }
  }

  public static void update_keystate_f(int key, float value) {
    synchronized (NativeFunctions.class) {
      keystates.put(key, value);
    }
    receive("update_keystate_f(" + key + ", " + value + ")");
  }

  public static void send_custom_event(Events.nx_custom_event_t event) {
    receive("send_custom_event(" + event.custom_name + ", " + event.parm1 + ", " + event.parm2 + ")");
  }

  public static void iap_setinitialized() {
    receive("iap_setinitialized()");
  }

  public static void iap_usercancel(String id) {
    receive("iap_usercancel(" + id + ")");
  }

  public static void iap_purchaseitem(String id, boolean success) {
    receive("iap_purchaseitem(" + id + ", " + success + ")");
  }

  public static void iap_updateitemstatus(String id, boolean owned, byte[] price) {
    receive("iap_updateitemstatus(" + id + ", " + owned + ", " + text(price) + ")");
  }

  public static void send_social_event_users(Events.nx_social_users_event_t users) {
    receive("send_social_event_users(" + users.user_count + ", " + Arrays.toString(users.user_id) + ", "
        + Arrays.toString(users.user_name) + ", " + Arrays.toString(users.user_score) + ")");
  }

  public static void send_social_event_login(Events.nx_social_login_event_t login) {
    receive("send_social_event_login(" + login.login + ", " + text(login.user_id) + ", "
        + text(login.user_name) + ", " + text(login.error_str) + ")");
  }
}
