package com.allatia;

/**
 * Event records that the Java layer hands to the native engine through NativeFunctions.
 */
public class Events {

  public static class nx_custom_event_t {
    public String custom_name;
    public String parm1;
    public String parm2;
  }

  /** The arrays hold user_count entries each; they stay unset when user_count is 0. */
  public static class nx_social_users_event_t {
    public int user_count;
    public String[] user_id;
    public String[] user_name;
    public long[] user_score;
  }

  /** Strings travel as ISO-8859-15 bytes; an empty string leaves its field unset. */
  public static class nx_social_login_event_t {
    public boolean login;
    public byte[] error_str;
    public long score;
    public byte[] user_id;
    public byte[] user_name;
  }
}
