/*
 * Loads the app's key-value configuration from a manifest meta-data entry when constructed and
 * serves lookups from it. The entry is decoded by ROT-13 and then Base64, and split into key=value
 * pairs. Lookup failures return an empty string or 0 instead of throwing. In debug mode it also
 * logs SHA-1 and MD5 fingerprints of the signing certificates.
 */
package com.allatia;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

public class AppConfig {

  public Activity m_context;
  public Hashtable<String, String> configs;

  public AppConfig(Activity context) {
    m_context = context;
    InitializeConfig();
  }

  /**
   * For each signing certificate, logs the SHA-1 digest (standard algorithm name SHA) in Base64
   * and as colon-separated hex, then logs the MD5 digest in hex.
   */
  private void CheckPackageInfoSignatures() {
    Signature[] result = GetPackageInfoSignatures();
    try {
      for (Signature signature : result) {
        StringBuilder hexString = new StringBuilder();
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature.toByteArray());
        byte[] sha1hash = md.digest();
        Log("MY SHA1 KEY String: " + Base64.encodeToString(sha1hash, Base64.DEFAULT));
        if (hexString.length() > 0) {
          hexString.delete(0, hexString.length() - 1);
        }
        for (byte aMessageDigest : sha1hash) {
          // Masking with 0xFF stops sign extension and the padding gives two digits, so byte -1
          // becomes ff and byte 10 becomes 0a.
          String appendString = Integer.toHexString(0xFF & aMessageDigest);
          while (appendString.length() < 2) {
            appendString = "0" + appendString;
          }
          hexString.append(appendString).append(':');
        }
        if (hexString.length() > 0) {
          // Removes the trailing colon left by the loop.
          hexString.deleteCharAt(hexString.length() - 1);
        }
        Log("MY SHA1 KEY HASH: " + hexString.toString());
        md = MessageDigest.getInstance("MD5");
        md.update(signature.toByteArray());
        byte[] md5hash = md.digest();
        // Empties the SHA-1 text so the MD5 hex starts from nothing.
        if (hexString.length() > 0) {
          hexString.delete(0, hexString.length());
        }
        for (byte aMessageDigest : md5hash) {
          String appendString = Integer.toHexString(0xFF & aMessageDigest);
          while (appendString.length() < 2) {
            appendString = "0" + appendString;
          }
          hexString.append(appendString).append(':');
        }
        if (hexString.length() > 0) {
          hexString.deleteCharAt(hexString.length() - 1);
        }

        Log("MY MD5 KEY HASH: " + hexString.toString());
      }
    } catch (NoSuchAlgorithmException e) {
      Log(e.getMessage());
    }
  }

  private String DechipherScript(String script) {
    //Caesar Cipher ROT-13 Decoder
    StringBuilder decoded_string = new StringBuilder();
    // Shifts only ASCII letters by 13 within their case, for example 'a' to 'n' and 'N' to 'A',
    // and leaves every other character as it is. Invalid Base64 afterwards throws to the caller.
    for (int n = 0; n < script.length(); n++) {
      char ascii_character = script.charAt(n);
      if (ascii_character >= 97 && ascii_character <= 109) {
        ascii_character = (char) (ascii_character + 13);
      } else if (ascii_character >= 110 && ascii_character <= 122) {
        ascii_character = (char) (ascii_character - 13);
      } else if (ascii_character >= 65 && ascii_character <= 77) {
        ascii_character = (char) (ascii_character + 13);
      } else if (ascii_character >= 78 && ascii_character <= 90) {
        ascii_character = (char) (ascii_character - 13);
      }
      decoded_string.append(ascii_character);
    }
    //Base64 Decoder
    byte[] bytearray = Base64.decode(decoded_string.toString(), Base64.DEFAULT);
    // The bytes become text using the platform default charset.
    decoded_string = new StringBuilder(new String(bytearray));
    return decoded_string.toString();
  }

  /**
   * Returns null when the package lookup fails.
   */
  private Signature[] GetPackageInfoSignatures() {
    try {
      PackageInfo packageInfo
              = m_context.getPackageManager()
              .getPackageInfo(
                      m_context.getPackageName(),
                      PackageManager.GET_SIGNATURES
              );

      return packageInfo.signatures;

    } catch (Exception e) {
      Log(e.getMessage());
      return null;
    }

  }

  private void InitializeConfig() {
    if (JNexusInterface.DebugMode) {
      CheckPackageInfoSignatures();
    }
    try {
      String rotated_config = ReadMetaData("com.allatia.config");
      // configs is assigned only after decoding succeeds, so a decode failure leaves it null and
      // ReadConfig then returns empty strings.
      String[] kv_array = DechipherScript(rotated_config).split(";");
      configs = new Hashtable<>();
      for (String kvp : kv_array) {
        try {
          kvp = kvp.replace("\n", "");
          kvp = kvp.replace("\r", "");
          // An entry with no '=' throws on pair[1] and is skipped with a log. With more than one
          // '=', only the text between the first and second is kept as the value, and a repeated
          // key keeps its last value.
          String[] pair = kvp.split("=");
          configs.put(pair[0], pair[1]);
        }
        catch (Exception e) {
          Log("Failed to format config key-value pairs: " + e.getMessage());
        }
      }      
    } catch (Exception e) {
      Log("Failed to decode config: " + e.getMessage());
    }
  }

  public String ReadMetaData(String script) {
    String data;
    try {
      String packageName = m_context.getComponentName().getPackageName();

      ApplicationInfo ai = m_context
              .getPackageManager()
              .getApplicationInfo(
                      packageName,
                      PackageManager.GET_META_DATA);

      // A missing key yields null, and the toString call then throws into the catch, which returns
      // an empty string. Non-string values such as numbers are turned into text.
      Object json_script_obj = ai.metaData.get(script);
      data = json_script_obj instanceof String ? (String) json_script_obj : json_script_obj.toString();
      
    } catch (Exception ex) {
      Log("ReadMetaData: " + script + " = '' " + ex.getMessage());
      return "";
    }
    Log("ReadMetaData: " + script + " = " + data);
    return data == null ? "" : data;
  }

  public String ReadConfig(String key) {
    try {
      // A missing key and an unloaded map both throw here; the exception is logged and an empty
      // string returned.
      return configs.get(key).toString();
    } catch (Exception ex) {
      Log("ReadConfig('" + key + "') = '' " + ex.getMessage());
      return "";
    }
  }
  
  public long ReadConfigLong(String key) {
    try {
      // Missing or non-numeric values give 0; for example, 15 parses to 15 and abc gives 0.
      return Long.parseLong(ReadConfig(key));
    } catch (Exception ex) {
      Log("ReadConfigLong('" + key + "') = ''" + ex.getMessage());
      return 0;
    }
  }

  private void Log(String message) {
    JNexusInterface.PrintDebug("AppConfig: " + message);
  }
  
}
