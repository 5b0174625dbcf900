/*
 * Maps TLS alert description codes to readable names for log and error text. The int constants
 * name each code. describe looks a code up in a static map that is filled once when the class
 * loads, and falls back to the number in braces for codes with no entry.
 */
package com.rsa.sslj.handshake;

import java.util.HashMap;
import java.util.Map;

/**
 * Final with a private constructor, so it holds only constants and the lookup and is not
 * instantiated from outside.
 */
public final class AlertDescription
{
  /**
   * The two level values give how severe an alert is, not which alert it is. They have no entry in
   * the map, so describe(1) returns "{1}".
   */
  public static final int LEVEL_WARNING = 1;
  public static final int LEVEL_FATAL = 2;
  /**
   * Description codes as sent in an alert. Each one here except EXPORT_RESTRICTION has a name in
   * the map filled below.
   */
  public static final int CLOSE_NOTIFY = 0;
  public static final int UNEXPECTED_MESSAGE = 10;
  public static final int BAD_RECORD_MAC = 20;
  public static final int DECRYPTION_FAILED = 21;
  public static final int RECORD_OVERFLOW = 22;
  public static final int DECOMPRESSION_FAILURE = 30;
  public static final int HANDSHAKE_FAILURE = 40;
  public static final int NO_CERTIFICATE = 41;
  public static final int BAD_CERTIFICATE = 42;
  public static final int UNSUPPORTED_CERTIFICATE = 43;
  public static final int CERTIFICATE_REVOKED = 44;
  public static final int CERTIFICATE_EXPIRED = 45;
  public static final int CERTIFICATE_UNKNOWN = 46;
  public static final int ILLEGAL_PARAMETER = 47;
  public static final int UNKNOWN_CA = 48;
  public static final int ACCESS_DENIED = 49;
  public static final int DECODE_ERROR = 50;
  public static final int DECRYPT_ERROR = 51;
  public static final int EXPORT_RESTRICTION = 60;
  public static final int PROTOCOL_VERSION = 70;
  public static final int INSUFFICIENT_SECURITY = 71;
  public static final int INTERNAL_ERROR = 80;
  public static final int USER_CANCELED = 90;
  public static final int NO_RENEGOTIATION = 100;
  public static final int MISSING_EXTENSION = 109;
  public static final int UNSUPPORTED_EXTENSION = 110;
  public static final int CERTIFICATE_UNOBTAINABLE = 111;
  public static final int UNRECOGNIZED_NAME = 112;
  public static final int BAD_CERTIFICATE_STATUS_RESPONSE = 113;
  public static final int BAD_CERTIFICATE_HASH_VALUE = 114;
  public static final int UNKNOWN_PSK_IDENTITY = 115;
  public static final int CERTIFICATE_REQUIRED = 116;
  public static final int NO_APPLICATION_PROTOCOL = 120;
  /**
   * Filled only by the static block below. It must be declared before that block: static
   * initializers run in text order, and otherwise the block would find the field still null.
   */
  private static Map<Integer, String> DESCRIPTIONS = new HashMap();
  
  /**
   * Looks the code up with it boxed as an Integer key. A hit gives the name, so describe(40) gives
   * "Handshake Failure". Any other value, including negatives or the unnamed 60, gives the code in
   * braces, such as "{60}", so the result is never null.
   */
  public static String describe(int description)
  {
    String msg = DESCRIPTIONS.get(description);
    return msg != null ? msg : "{" + description + "}";
  }
  
  static
  {
    DESCRIPTIONS.put(Integer.valueOf(0), "Close Notify");
    DESCRIPTIONS.put(Integer.valueOf(10), "Unexpected Message");
    DESCRIPTIONS.put(Integer.valueOf(20), "Bad Record Mac");
    DESCRIPTIONS.put(Integer.valueOf(21), "Decryption Failed");
    DESCRIPTIONS.put(Integer.valueOf(22), "Record Overflow");
    DESCRIPTIONS.put(Integer.valueOf(30), "Decompression Failure");
    DESCRIPTIONS.put(Integer.valueOf(40), "Handshake Failure");
    DESCRIPTIONS.put(Integer.valueOf(41), "No Certificate");
    DESCRIPTIONS.put(Integer.valueOf(42), "Bad Certificate");
    DESCRIPTIONS.put(Integer.valueOf(43), "Unsupported Certificate");
    DESCRIPTIONS.put(Integer.valueOf(44), "Certificate Revoked");
    DESCRIPTIONS.put(Integer.valueOf(45), "Certificate Expired");
    DESCRIPTIONS.put(Integer.valueOf(46), "Certificate Unknown");
    DESCRIPTIONS.put(Integer.valueOf(47), "Illegal Parameter");
    DESCRIPTIONS.put(Integer.valueOf(48), "Unknown CA");
    DESCRIPTIONS.put(Integer.valueOf(49), "Access Denied");
    DESCRIPTIONS.put(Integer.valueOf(50), "Decode Error");
    DESCRIPTIONS.put(Integer.valueOf(51), "Decrypt Error");
    DESCRIPTIONS.put(Integer.valueOf(70), "Protocol Version");
    DESCRIPTIONS.put(Integer.valueOf(71), "Insufficient Security");
    DESCRIPTIONS.put(Integer.valueOf(80), "Internal Error");
    DESCRIPTIONS.put(Integer.valueOf(90), "User Canceled");
    DESCRIPTIONS.put(Integer.valueOf(100), "No Renegotiation");
    DESCRIPTIONS.put(Integer.valueOf(109), "Missing Extension");
    DESCRIPTIONS.put(Integer.valueOf(110), "Unsupported Extension");
    DESCRIPTIONS.put(Integer.valueOf(111), "Certificate Unobtainable");
    DESCRIPTIONS.put(Integer.valueOf(112), "Unrecognized Name");
    DESCRIPTIONS.put(Integer.valueOf(113), "Bad Certificate Status Response");
    DESCRIPTIONS.put(Integer.valueOf(114), "Bad Certificate Hash Value");
    DESCRIPTIONS.put(Integer.valueOf(115), "Unknown PSK Identity");
    DESCRIPTIONS.put(Integer.valueOf(116), "Certificate Required");
    DESCRIPTIONS.put(Integer.valueOf(120), "No Application Protocol");
  }
  
  /**
   * Private so no instance is made; every member is static.
   */
  private AlertDescription() {}
}
