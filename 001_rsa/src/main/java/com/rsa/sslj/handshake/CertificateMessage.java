/*
 * Encodes and decodes the TLS Certificate handshake message: a 24-bit length, then a list of
 * certificates, each a 24-bit length followed by its DER. The sending side builds it from a chain,
 * encoding once in the constructor and setting the body length, so write only copies bytes out.
 * The receiving side uses the JsafeJCE constructor to get an X.509 factory, then read parses the
 * header, the raw chain and each certificate in turn.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TlsCodec;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CertificateMessage
  extends HandshakeMessage
{
  /**
   * Chain in message order, either given or decoded. It stays null until the certs constructor or
   * read sets it.
   */
  protected X509Certificate[] certificates;
  /**
   * Concatenated length-prefixed entries without the outer length, which write adds.
   */
  private byte[] encodedChain;
  protected CertificateFactory certificateFactory;
  
  /**
   * This constructor leaves the factory unset. Decoding with read needs the factory from the
   * JsafeJCE constructor.
   */
  public CertificateMessage() {}
  
  public CertificateMessage(JsafeJCE jsafe)
  {
    try
    {
      // A CertificateException from a provider without X.509 is rethrown unchecked, so
      // construction fails at once.
      this.certificateFactory = CertificateFactory.getInstance("X.509", jsafe);
    }
    catch (CertificateException e)
    {
      throw new EngineRuntimeException(e);
    }
  }
  
  public CertificateMessage(X509Certificate[] certs)
  {
    try
    {
      this.encodedChain = encodeCertificates(certs);
    }
    catch (CertificateEncodingException e)
    {
      throw new EngineRuntimeException("Unable to encode certificates ", e);
    }
    this.certificates = certs;
    // The 3 bytes count the outer 24-bit length that write puts out. One 1000-byte certificate
    // gives a 1003-byte chain and a body of 1006.
    setBodyLength(3 + this.encodedChain.length);
  }
  
  // each entry is a 24-bit length followed by the DER encoding
  static byte[] encodeCertificates(X509Certificate[] chain)
    throws CertificateEncodingException
  {
    // A null chain encodes as empty, so the message carries only a zero outer length and the body
    // length is 3.
    if (chain == null) {
      return new byte[0];
    }
    byte[][] forEncoding = new byte[chain.length][];
    int totalSize = 0;
    for (int n = 0; n < chain.length; n++)
    {
      forEncoding[n] = chain[n].getEncoded();
      // This first pass only sizes the buffer: each entry needs 3 length bytes plus its DER, so
      // certificates of 800 and 1200 bytes need 2006.
      totalSize += 3 + forEncoding[n].length;
    }
    byte[] encodedValue = new byte[totalSize];
    int position = 0;
    for (int n = 0; n < chain.length; n++)
    {
      // Big-endian 24-bit length taken from the low three bytes of the int; 1000 is written as 00
      // 03 E8.
      encodedValue[(position)] = ((byte)(forEncoding[n].length >> 16));
      encodedValue[(position + 1)] = ((byte)(forEncoding[n].length >> 8));
      encodedValue[(position + 2)] = ((byte)forEncoding[n].length);
      position += 3;
      System.arraycopy(forEncoding[n], 0, encodedValue, position, forEncoding[n].length);
      position += forEncoding[n].length;
    }
    return encodedValue;
  }
  
  private static X509Certificate[] decodeCertificates(byte[] encoded, CertificateFactory certFactory)
  {
    int position = 0;
    List<X509Certificate> decoded = new ArrayList<X509Certificate>();
    try
    {
      // Walks entries until the array is used up. An empty array gives an empty result rather than
      // null.
      while (position < encoded.length)
      {
        int size = TlsCodec.readUint24At(encoded, position);
        position += 3;
        
        // The stream is bounded to this entry's size so the factory parses just one certificate. A
        // parse failure aborts the whole chain with EngineRuntimeException.
        decoded.add((X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(encoded, position, size)));
        position += size;
      }
    }
    catch (CertificateException e)
    {
      throw new EngineRuntimeException("Unable to generate certificates " + e.getMessage(), e);
    }
    return decoded.toArray(new X509Certificate[0]);
  }
  
  public X509Certificate[] getCertificates()
  {
    return this.certificates;
  }
  
  @Override
  public HandshakeType getHandshakeType()
  {
    return HandshakeType.CERTIFICATE;
  }
  
  @Override
  public void read(ByteBuffer buffer)
  {
    readHeader(buffer);
    // Outer chain length, read before the bytes it counts; the array is sized from it.
    int bytes = TlsCodec.readUint24(buffer);
    this.encodedChain = new byte[bytes];
    buffer.get(this.encodedChain, 0, bytes);
    this.certificates = decodeCertificates(this.encodedChain, this.certificateFactory);
    
    logMessage(true);
  }
  
  @Override
  public void write(ByteBuffer buffer)
  {
    writeHeader(buffer);
    TlsCodec.writeUint24(buffer, this.encodedChain.length);
    buffer.put(this.encodedChain, 0, this.encodedChain.length);
  }
  
  @Override
  public void logMessage(boolean isRead)
  {
    if (Debug.isVerbose())
    {
      Debug.println((isRead ? "***READ " : "***WRITE ") + "Certificate chain: ");
      Debug.println(this.certificates);
    }
  }
}
