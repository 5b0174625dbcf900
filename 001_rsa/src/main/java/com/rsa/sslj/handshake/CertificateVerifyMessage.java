/*
 * Produces and checks the CertificateVerify signature over the handshake hash. The signing
 * constructor picks an RSA, DSA or ECDSA Signature from the private key's algorithm and the chosen
 * scheme, signs at once, and stores the result with its body length. The receiving side constructs
 * with only the version, calls read to get the scheme and signature, then calls verify with the
 * peer's public key.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.KeyOpacity;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

public class CertificateVerifyMessage
  extends HandshakeMessage
{
  private byte[] signature;
  private SignatureScheme signatureScheme;
  private ProtocolVersion protocolVersion;
  
  public CertificateVerifyMessage(ProtocolVersion protocolVersion)
  {
    this.protocolVersion = protocolVersion;
  }
  
  /**
   * Key algorithm names that start with RSA take the RSA path, which rejects opaque keys with an
   * alert. DSA keys may be opaque. Every other algorithm is treated as ECDSA.
   */
  public CertificateVerifyMessage(PrivateKey privKey, SecureRandom random, byte[] handshakeHash, ProtocolVersion version, SignatureScheme sigScheme, JsafeJCE jsafe, AlgorithmParameterSpec[] signParamSpecs)
    throws GeneralSecurityException
  {
    String algorithm = privKey.getAlgorithm();
    this.signatureScheme = sigScheme;
    this.protocolVersion = version;
    
    boolean pkcs11 = false;
    Signature signer;
    if (algorithm.startsWith("RSA"))
    {
      pkcs11 = KeyOpacity.isRsaKeyOpaque(privKey);
      if (pkcs11) {
        throw new AlertException("PKCS11 not supported for TLSv1.2", AlertDescription.ILLEGAL_PARAMETER);
      }
      signer = SignatureFactory.getRsaSignature(this.signatureScheme, jsafe);
    }
    else
    {
      if (algorithm.equals("DSA"))
      {
        pkcs11 = KeyOpacity.isDsaKeyOpaque(privKey);
        signer = SignatureFactory.getDsaSignature(this.signatureScheme, jsafe, pkcs11);
      }
      else
      {
        signer = SignatureFactory.getEcdsaSignature(this.signatureScheme, jsafe);
      }
    }
    // Only an opaque DSA key gets here, because an opaque RSA key has already thrown.
    // signParamSpecs must then hold at least one element.
    if (pkcs11) {
      signer.setParameter(signParamSpecs[0]);
    }
    signer.initSign(privKey, random);
    signer.update(handshakeHash);
    this.signature = signer.sign();
    
    // Counts 2 bytes for the signature length and 2 for the scheme code when a scheme is set; a
    // 256-byte RSA signature with a scheme gives 260.
    setBodyLength(2 + (this.signatureScheme != null ? 2 : 0) + this.signature.length);
  }
  
  @Override
  public HandshakeType getHandshakeType()
  {
    return HandshakeType.CERTIFICATE_VERIFY;
  }
  
  @Override
  public void read(ByteBuffer buffer)
  {
    readHeader(buffer);
    // The scheme's two code bytes are read in order, first then second, as write puts them out.
    this.signatureScheme = SignatureScheme.fromCode(buffer.get(), buffer.get());
    this.signature = TlsCodec.readVector16(buffer);
    logMessage(true);
  }
  
  /**
   * Chooses the Signature from the public key's algorithm, with an exact match on RSA or DSA and
   * ECDSA otherwise, and uses the scheme taken by read. Returns false when the signature does not
   * match.
   */
  public boolean verify(PublicKey pubKey, JsafeJCE jsafe, byte[] handshakeHash)
    throws GeneralSecurityException
  {
    String algorithm = pubKey.getAlgorithm();
    
    Signature verification;
    if (algorithm.equals("RSA")) {
      verification = SignatureFactory.getRsaSignature(this.signatureScheme, jsafe);
    } else if (algorithm.equals("DSA")) {
      verification = SignatureFactory.getDsaSignature(this.signatureScheme, jsafe, false);
    } else {
      verification = SignatureFactory.getEcdsaSignature(this.signatureScheme, jsafe);
    }
    verification.initVerify(pubKey);
    verification.update(handshakeHash);
    return verification.verify(this.signature);
  }
  
  @Override
  public void write(ByteBuffer buffer)
  {
    writeHeader(buffer);
    buffer.put(this.signatureScheme.getMajor());
    buffer.put(this.signatureScheme.getMinor());
    TlsCodec.writeVector16(buffer, this.signature);
  }
  
  byte[] getSignature()
  {
    return this.signature;
  }
  
  @Override
  public void logMessage(boolean isRead)
  {
    if (Debug.isVerbose())
    {
      Debug.println((isRead ? "***READ " : "***WRITE ") + "CertificateVerify");
      if (this.signatureScheme != null) {
        Debug.println("SignatureScheme: " + this.signatureScheme.getName());
      }
      Debug.println("Signature bytes", this.signature, true);
    }
  }
}
