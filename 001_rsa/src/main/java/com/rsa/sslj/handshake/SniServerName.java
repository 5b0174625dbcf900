/*
 * Holds an SNI server name as a type from 0 to 255 plus its encoded bytes, with type 0 treated as
 * a host name. Instances come from a raw type and bytes, from a Unicode host name converted to
 * ASCII, or from a javax.net.ssl.SNIServerName read by reflection. toJavaObject goes the other way
 * for host names. Equality and hashing compare host names by decoded text without case, and other
 * types byte by byte.
 */
package com.rsa.sslj.handshake;

import java.lang.reflect.Method;
import java.net.IDN;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public class SniServerName {

  private final int type;
  private final byte[] encoded;

  private static final int HOST_NAME_TYPE = 0;
  private static final int MAX_TYPE = 255;

  /**
   * Creates a server name of the given type from its encoded value.
   */
  public SniServerName(int type, byte[] encoded) {
    // The type must fit in one unsigned byte, and the range checks run before the null check on
    // the bytes.
    if (type < 0) {
      throw new IllegalArgumentException("Server name type cannot be less than zero");
    }

    if (type > MAX_TYPE) {
      throw new IllegalArgumentException("Server name type cannot be greater than 255");
    }

    if (encoded == null) {
      throw new IllegalArgumentException("Server name encoded value cannot be null");
    }

    // Only host names are checked: the bytes must decode as strict UTF-8 and convert to ASCII, and
    // the result must be non-empty with no trailing dot.
    if (type == HOST_NAME_TYPE) {
      validateHostname(decodeHostname(encoded));
    }

    this.type = type;
    this.encoded = encoded;
  }

  /**
   * Creates a host name server name from the given hostname.
   */
  public SniServerName(String hostname) {
    // Validation sees the Unicode name, so bücher.example passes and is stored as the bytes of
    // xn--bcher-kva.example; labels breaking STD3 rules make IDN.toASCII throw
    // IllegalArgumentException.
    validateHostname(hostname);
    this.encoded = IDN.toASCII(hostname, IDN.USE_STD3_ASCII_RULES).getBytes(StandardCharsets.US_ASCII);
    this.type = HOST_NAME_TYPE;
  }

  /**
   * Instantiates from a given {@link javax.net.ssl.SNIServerName} object.
   */
  public SniServerName(Object sniObject) {
    if (sniObject == null) {
      throw new IllegalArgumentException("SNIServerName object can't be null.");
    }

    // Looking the class up by name lets this compile and load without SNIServerName; a wrong
    // argument class or failed call becomes EngineRuntimeException.
    try {
      Class sniClass = Class.forName("javax.net.ssl.SNIServerName");

      Method getTypeMethod = sniClass.getMethod("getType");
      Method getEncodedMethod = sniClass.getMethod("getEncoded");

      this.type = (Integer) getTypeMethod.invoke(sniObject);
      this.encoded = (byte[]) getEncodedMethod.invoke(sniObject);
    } catch (ClassNotFoundException e) {
      throw new EngineRuntimeException("SNIServerName is not supported.", e);
    } catch (Exception e) {
      throw new EngineRuntimeException("Invalid SNIServerName object.", e);
    }
  }

  public boolean isHostName() {
    return this.type == HOST_NAME_TYPE;
  }

  public int getType() {
    return this.type;
  }

  public byte[] getEncoded() {
    return this.encoded;
  }

  public Object toJavaObject() {
    // Only type 0 converts, because SNIHostName is the one class built here from the stored bytes.
    if (this.type != HOST_NAME_TYPE) {
      throw new EngineRuntimeException("Can't create SNIServerName object for name type " + this.type);
    }
    try {
      return Class.forName("javax.net.ssl.SNIHostName").getConstructor(byte[].class)
        .newInstance(new Object[] {this.encoded});
    } catch (Exception e) {
      throw new EngineRuntimeException("Failed to create SNIServerName object.", e);
    }
  }

  public String getHostname() {
    try {
      return decodeHostname(encoded);
    } catch (Exception e) {
      throw new EngineRuntimeException(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    if (this == obj) {
      return true;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    SniServerName other = (SniServerName) obj;
    if (this.type != other.type) {
      return false;
    }

    if (isHostName()) {
      // Example.COM equals example.com here, and undecodable bytes throw instead of returning
      // false.
      return getHostname().equalsIgnoreCase(other.getHostname());
    } else {
      return Arrays.equals(this.encoded, other.encoded);
    }
  }

  @Override
  public int hashCode() {
    int hash = this.type;
    if (isHostName()) {
      // Upper-casing with Locale.ROOT makes names differing only in ASCII case hash alike,
      // matching equals.
      hash += getHostname().toUpperCase(Locale.ROOT).hashCode();
    } else {
      hash += Arrays.hashCode(this.encoded);
    }

    return hash;
  }

  private void validateHostname(String hostname) {
    if (hostname.isEmpty()) {
      throw new IllegalArgumentException("Server name value of hostname cannot be empty");
    } else if (hostname.endsWith(".")) {
      throw new IllegalArgumentException("Server name value of hostname cannot have a trailing dot");
    }
  }

  private static String decodeHostname(byte[] encoded) {
    try {
      // newDecoder reports malformed input instead of replacing it, so bad UTF-8 surfaces as
      // IllegalArgumentException.
      return IDN.toASCII(StandardCharsets.UTF_8.newDecoder()
        .decode(ByteBuffer.wrap(encoded)).toString());
    } catch (CharacterCodingException e) {
      throw new IllegalArgumentException(
        "Can't get ASCII-compliant SNI server name.",
        e
      );
    }
  }

}
