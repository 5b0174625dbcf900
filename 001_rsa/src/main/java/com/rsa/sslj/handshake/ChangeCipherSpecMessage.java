/*
 * Reads and writes the body of a ChangeCipherSpec record, a single byte of value 1.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

public class ChangeCipherSpecMessage
  implements RecordMessage
{
  /**
   * Fixed at one byte, the size that write puts out.
   */
  @Override
  public int getBodyLength()
  {
    return 1;
  }
  
  @Override
  public int getContentType()
  {
    return ContentType.CHANGE_CIPHER_SPEC.getCode();
  }
  
  @Override
  public void read(ByteBuffer buffer)
  {
    // Size is checked first, so an empty or longer record fails with ILLEGAL_PARAMETER before any
    // byte is read.
    if (buffer.remaining() != 1) {
      throw new AlertException("ChangeCipherSpec record was wrong size (expected 1): " + buffer.remaining(), AlertDescription.ILLEGAL_PARAMETER);
    }
    byte b = buffer.get();
    if (b != 1) {
      throw new AlertException("ChangeCipherSpec contained a bad value: " + b, AlertDescription.ILLEGAL_PARAMETER);
    }
  }
  
  @Override
  public void write(ByteBuffer buffer)
  {
    buffer.put((byte)1);
  }
  
  public void logMessage(boolean isRead)
  {
    if (Debug.isVerbose()) {
      Debug.println((isRead ? "***READ " : "***WRITE ") + "ChangeCipherSpec");
    }
  }
}
