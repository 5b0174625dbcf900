/*
 * Describes record ciphers as immutable constants, each holding a JCA transformation, a key length
 * in bytes, an IV length in bytes and a key strength in bits; the constructor is private, so the
 * constants declared here are the only instances.
 */
package com.rsa.sslj.handshake;

final class CipherSpec {
   private static final int DEFAULT_IV_LENGTH = 12;
   private static final String AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding";
   private final String cipherName;
   private final int keyLength;
   private final int ivLength;
   private final int keyBits;
   static final CipherSpec AES_128_CCM = new CipherSpec("AES/CCM/NoPadding", 16, 12, 128);
   static final CipherSpec AES_128_GCM_TLS13 = new CipherSpec("AES/GCM/NoPadding", 16, 12, 128);
   static final CipherSpec AES_256_GCM_TLS13 = new CipherSpec("AES/GCM/NoPadding", 32, 12, 256);
   /**
    * These two GCM constants differ from the _TLS13 ones only in IV length, 4 bytes instead of 12.
    */
   static final CipherSpec AES_128_GCM = new CipherSpec("AES/GCM/NoPadding", 16, 4, 128);
   static final CipherSpec AES_256_GCM = new CipherSpec("AES/GCM/NoPadding", 32, 4, 256);
   /**
    * NULL carries a null cipher name and zero lengths, so callers of getCipherName() must handle
    * null.
    */
   static final CipherSpec NULL = new CipherSpec((String)null, 0, 0, 0);
   /**
    * keyBits is not keyLength * 8 here: 24 key bytes, but 112 bits.
    */
   static final CipherSpec TRIPLE_DES_EDE_CBC = new CipherSpec("DESede/CBC/NoPadding", 24, 8, 112);
   static final CipherSpec AES_128_CBC = new CipherSpec("AES/CBC/NoPadding", 16, 16, 128);
   static final CipherSpec AES_256_CBC = new CipherSpec("AES/CBC/NoPadding", 32, 16, 256);

   private CipherSpec(String cipherName, int keyLength, int ivLength, int keyBits) {
      this.cipherName = cipherName;
      this.keyLength = keyLength;
      this.ivLength = ivLength;
      this.keyBits = keyBits;
   }

   String getCipherName() {
      return this.cipherName;
   }

   int getKeyLength() {
      return this.keyLength;
   }

   int getIvLength() {
      return this.ivLength;
   }

   int getKeyBits() {
      return this.keyBits;
   }
}
