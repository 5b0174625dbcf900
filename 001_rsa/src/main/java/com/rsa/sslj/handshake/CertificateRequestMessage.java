/*
 * Builds, writes and parses a TLS 1.2 CertificateRequest with three parts: a list of certificate
 * type codes with a one-byte length, a signature scheme list with a two-byte length, and a list of
 * distinguished names with a two-byte length, each name carrying its own two-byte length. The
 * sending constructor takes the names from the subjects of the given certificates and works out
 * every encoded part and the body length ahead of time, so write only copies bytes. read fills the
 * same fields from a received body and decodes the schemes and names.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Body order is: certificate types, the signature scheme list, then the authority names.
 */
public class CertificateRequestMessage
  extends HandshakeMessage
{
  private byte[] certificateTypes;
  /**
   * Wire form of the authority list without its outer length: each entry is a 2-byte length
   * followed by the DER name.
   */
  private byte[] encodedAuthorities;
  private Principal[] authorities;
  private byte[] encodedSignatureSchemes;
  private SignatureScheme[] signatureSchemes;
  
  public CertificateRequestMessage() {}
  
  /**
   * certType and certificates must not be null. An empty certificates array gives an empty
   * authority list of zero bytes.
   */
  public CertificateRequestMessage(byte[] certType, X509Certificate[] certificates, SignatureScheme[] algo)
  {
    this.certificateTypes = certType;
    
    byte[][] certAuthories = new byte[certificates.length][];
    int totalSize = 0;
    // This first pass encodes each subject name only to add up the size, 2 length bytes plus the
    // DER, so names of 50 and 70 bytes need 124.
    for (int n = 0; n < certificates.length; n++)
    {
      certAuthories[n] = certificates[n].getSubjectX500Principal().getEncoded();
      totalSize += 2 + certAuthories[n].length;
    }
    this.encodedAuthorities = new byte[totalSize];
    int position = 0;
    
    this.authorities = new Principal[certificates.length];
    for (int n = 0; n < certificates.length; n++)
    {
      this.authorities[n] = certificates[n].getSubjectX500Principal();
      byte[] certAuthority = ((X500Principal)this.authorities[n]).getEncoded();
      // Writes the high byte then the low byte of the 16-bit length, the order readUint16At
      // expects in decodeAuthorities.
      this.encodedAuthorities[(position++)] = ((byte)(certAuthority.length >> 8));
      this.encodedAuthorities[(position++)] = ((byte)certAuthority.length);
      
      System.arraycopy(certAuthority, 0, this.encodedAuthorities, position, certAuthority.length);
      position += certAuthority.length;
    }
    // TLS 1.2 always carries the scheme list, so none given is written as an empty list.
    this.signatureSchemes = algo != null ? algo : new SignatureScheme[0];
    // Counts 1 byte for the types length and 2 for the authorities length. With 2 type codes and
    // 124 authority bytes this is 129, and three schemes bring it to 137.
    int length = 1 + this.certificateTypes.length + 2 + this.encodedAuthorities.length;
    // Each scheme is counted as two bytes, plus a 2-byte list length; three schemes add 8. The
    // encoded list must be that size for the body length to match what write puts out.
    length += 2 + this.signatureSchemes.length * 2;
    this.encodedSignatureSchemes = SignatureAlgorithmsExtension.encodeAlgorithms(this.signatureSchemes);
    setBodyLength(length);
  }
  
  public byte[] getCertificateTypes()
  {
    return this.certificateTypes;
  }
  
  public SignatureScheme[] getSignatureSchemes()
  {
    return this.signatureSchemes;
  }
  
  public Principal[] getAuthorities()
  {
    return this.authorities;
  }
  
  private static Principal[] decodeAuthorities(byte[] encoded)
  {
    int position = 0;
    List<Principal> decoded = new ArrayList<Principal>();
    // Each pass needs a full 2-byte length and that many bytes after it. For example, 5 bytes
    // whose length field says 10 leave only 3 after the field, so a DECODE_ERROR alert is thrown
    // instead of reading past the end.
    while (position < encoded.length)
    {
      if (encoded.length - position < 2) {
        throw new AlertException("Malformed CertificateRequest authorities", AlertDescription.DECODE_ERROR);
      }
      int size = TlsCodec.readUint16At(encoded, position);
      if (size > encoded.length - position - 2) {
        throw new AlertException("Malformed CertificateRequest authorities", AlertDescription.DECODE_ERROR);
      }
      // The position moves on after the try whether or not the name parsed, so a skipped name does
      // not stall the loop.
      byte[] encodedPrincipal = new byte[size];
      position += 2;
      System.arraycopy(encoded, position, encodedPrincipal, 0, size);
      try
      {
        decoded.add(new X500Principal(encodedPrincipal));
      }
      // names that cannot be parsed are skipped
      catch (IllegalArgumentException e) {}position += size;
    }
    return decoded.toArray(new Principal[0]);
  }
  
  @Override
  public HandshakeType getHandshakeType()
  {
    return HandshakeType.CERTIFICATE_REQUEST;
  }
  
  @Override
  public void read(ByteBuffer buffer)
  {
    readHeader(buffer);
    // Masked so the length reads as 0 to 255 rather than as a negative byte.
    int typesLength = buffer.get() & 0xFF;
    this.certificateTypes = new byte[typesLength];
    buffer.get(this.certificateTypes, 0, typesLength);
    int schemeLength = TlsCodec.readUint16(buffer);
    this.encodedSignatureSchemes = new byte[schemeLength];
    // Fills the whole array, so the scheme list is consumed before the authorities length that
    // follows it.
    buffer.get(this.encodedSignatureSchemes);
    this.signatureSchemes = SignatureAlgorithmsExtension.decodeAlgorithms(this.encodedSignatureSchemes);
    
    int authorityLength = TlsCodec.readUint16(buffer);
    this.encodedAuthorities = new byte[authorityLength];
    buffer.get(this.encodedAuthorities, 0, authorityLength);
    // Authorities are decoded last, the same order write uses.
    this.authorities = decodeAuthorities(this.encodedAuthorities);
    logMessage(true);
  }
  
  @Override
  public void write(ByteBuffer buffer)
  {
    writeHeader(buffer);
    buffer.put((byte)this.certificateTypes.length);
    buffer.put(this.certificateTypes, 0, this.certificateTypes.length);
    // The scheme list (empty when none were given) sits between types and authorities, where
    // read expects it.
    TlsCodec.writeUint16(buffer, this.encodedSignatureSchemes.length);
    buffer.put(this.encodedSignatureSchemes, 0, this.encodedSignatureSchemes.length);
    TlsCodec.writeUint16(buffer, this.encodedAuthorities.length);
    buffer.put(this.encodedAuthorities, 0, this.encodedAuthorities.length);
  }
  
  @Override
  public void logMessage(boolean isRead)
  {
    if (Debug.isVerbose())
    {
      Debug.println((isRead ? "***READ " : "***WRITE ") + "CertificateRequest");
      Debug.println("Certificate Types: ");
      Debug.println(SignatureType.fromCodes(this.certificateTypes));
      Debug.println("Certificate Authorities: ");
      Debug.println(this.authorities);
      Debug.println("Supported signature schemes: ");
      Debug.println(this.signatureSchemes);
    }
  }
}
