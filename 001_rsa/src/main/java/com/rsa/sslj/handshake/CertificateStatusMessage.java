/*
 * Carries a stapled certificate status in the handshake: a status type byte and a response with a
 * 24-bit length, held in a nested body object that does the encoding. Senders build it with a type
 * and a non-empty response, which also fixes the body length. Receivers use the no-argument form
 * and call read, which checks the header length against the buffer and turns malformed or short
 * input into DECODE_ERROR alerts.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CertificateStatusMessage
  extends HandshakeMessage
{
  private final CertificateStatusBody body;
  
  public static enum StatusType
  {
    OCSP((byte)1);
    
    public static final int VALUE_OCSP = 1;
    private final byte value;
    
    /**
     * Searches the constants in order. A byte with no match, such as 2, returns null, which
     * CertificateStatusBody.read turns into an ILLEGAL_PARAMETER alert.
     */
    public static StatusType fromValue(byte value)
    {
      for (StatusType statusType : values()) {
        if (statusType.value == value) {
          return statusType;
        }
      }
      return null;
    }
    
    private StatusType(byte value)
    {
      this.value = value;
    }
    
    public byte getValue()
    {
      return this.value;
    }
  }
  
  /**
   * Leaves type, response and body length unset; read fills them.
   */
  public CertificateStatusMessage()
  {
    this.body = new CertificateStatusBody();
  }
  
  /**
   * The status type defaults to OCSP.
   */
  public CertificateStatusMessage(byte[] response)
  {
    this(StatusType.OCSP, response);
  }
  
  public CertificateStatusMessage(StatusType statusType, byte[] response)
  {
    this.body = new CertificateStatusBody(statusType, response);
    // Checks happen in the body constructor, so a null type or an empty response throws
    // IllegalArgumentException before any length is set.
    setBodyLength(this.body.encodedLength());
  }
  
  public StatusType getStatusType()
  {
    return this.body.getStatusType();
  }
  
  public byte[] getResponse()
  {
    return this.body.getResponse();
  }
  
  @Override
  public HandshakeType getHandshakeType()
  {
    return HandshakeType.CERTIFICATE_STATUS;
  }
  
  @Override
  public void read(ByteBuffer buffer)
  {
    readHeader(buffer);
    // The buffer must hold exactly this message's body: the header's length must equal what
    // remains. Anything left after the body means the response's own length was shorter than the
    // header claimed.
    if (getBodyLength() != buffer.remaining()) {
      throw new AlertException("Wrong CertificateStatus message length", AlertDescription.DECODE_ERROR);
    }
    this.body.read(buffer);
    if (buffer.hasRemaining()) {
      throw new AlertException("CertificateStatus message too long", AlertDescription.DECODE_ERROR);
    }
    logMessage(true);
  }
  
  @Override
  public void write(ByteBuffer buffer)
  {
    if (this.body == null) {
      throw new AlertException("CertificateStatus can't be written", AlertDescription.INTERNAL_ERROR);
    }
    writeHeader(buffer);
    this.body.write(buffer);
  }
  
  @Override
  public void logMessage(boolean isRead)
  {
    if (Debug.isVerbose())
    {
      Debug.println((isRead ? "***READ " : "***WRITE ") + "CertificateStatus");
      Debug.println("status_type: " + this.body.getStatusType());
      Debug.println("response: ", this.body.getResponse(), true);
    }
  }
  
  public static class CertificateStatusBody
  {
    private static final int HEADER_LENGTH = 3;
    private CertificateStatusMessage.StatusType statusType;
    private byte[] response;
    
    public CertificateStatusBody() {}
    
    public CertificateStatusBody(CertificateStatusMessage.StatusType statusType, byte[] response)
    {
      if (statusType == null) {
        throw new IllegalArgumentException("CertificateStatus status_type cannot be null");
      }
      if ((response == null) || (response.length == 0)) {
        throw new IllegalArgumentException("CertificateStatus response cannot be null or empty");
      }
      this.statusType = statusType;
      this.response = response;
    }
    
    public CertificateStatusMessage.StatusType getStatusType()
    {
      return this.statusType;
    }
    
    public byte[] getResponse()
    {
      return this.response;
    }
    
    // status_type byte plus a 24-bit length prefixed response
    public int encodedLength()
    {
      // A body with no response counts as 0 bytes; a 500-byte response gives 504.
      return this.response == null ? 0 : 1 + 3 + this.response.length;
    }
    
    public void read(ByteBuffer buffer)
    {
      try
      {
        byte statusTypeByte = buffer.get();
        this.statusType = CertificateStatusMessage.StatusType.fromValue(statusTypeByte);
        if (this.statusType == null) {
          throw new AlertException("Unsupported CertificateStatus status_type: " + statusTypeByte, AlertDescription.ILLEGAL_PARAMETER);
        }
        // A length that runs past the end of the buffer raises BufferUnderflowException, which is
        // caught below and sent as a DECODE_ERROR alert.
        this.response = TlsCodec.readVector24(buffer);
        if (this.response.length == 0) {
          throw new AlertException("Empty CertificateStatus response", AlertDescription.DECODE_ERROR);
        }
      }
      catch (BufferUnderflowException e)
      {
        throw new AlertException("Malformed CertificateStatus message", e, AlertDescription.DECODE_ERROR);
      }
    }
    
    public void write(ByteBuffer buffer)
    {
      // Stops the write of a body made with the no-argument constructor and never read.
      if ((this.statusType == null) || (this.response == null)) {
        throw new AlertException("CertificateStatus can't be written", AlertDescription.INTERNAL_ERROR);
      }
      buffer.put(this.statusType.getValue());
      TlsCodec.writeVector24(buffer, this.response);
    }
  }
}
