/*
 * Supplies the ordered candidate lists that SignatureScheme.getAvailable filters: a fixed 15-entry
 * primary list, and otherwise a list from SecurityProperties or, when that is null, a 9-entry
 * fallback of ECDSA and RSA-PSS schemes.
 */
package com.rsa.sslj.handshake;

public final class SignatureSchemes {
   private static final SignatureScheme[] primarySchemes = new SignatureScheme[]{SignatureScheme.ECDSA_SHA512, SignatureScheme.ECDSA_SHA384, SignatureScheme.ECDSA_SHA256, SignatureScheme.RSA_PSS_RSAE_SHA512, SignatureScheme.RSA_PSS_RSAE_SHA384, SignatureScheme.ECDSA_SHA224, SignatureScheme.RSA_SHA512, SignatureScheme.RSA_PSS_RSAE_SHA256, SignatureScheme.RSA_SHA384, SignatureScheme.RSA_SHA256, SignatureScheme.ECDSA_SHA1, SignatureScheme.RSA_SHA224, SignatureScheme.RSA_SHA1, SignatureScheme.DSA_SHA256, SignatureScheme.DSA_SHA1};
   private static final SignatureScheme[] fallbackSchemes = new SignatureScheme[]{SignatureScheme.ECDSA_SHA512, SignatureScheme.ECDSA_SHA384, SignatureScheme.ECDSA_SHA256, SignatureScheme.RSA_PSS_PSS_SHA512, SignatureScheme.RSA_PSS_PSS_SHA384, SignatureScheme.RSA_PSS_PSS_SHA256, SignatureScheme.RSA_PSS_RSAE_SHA512, SignatureScheme.RSA_PSS_RSAE_SHA384, SignatureScheme.RSA_PSS_RSAE_SHA256};

   private SignatureSchemes() {
   }

   /**
    * Returns the shared array itself, not a copy; getAvailable only reads it.
    */
   public static SignatureScheme[] getPrimarySchemes() {
      return primarySchemes;
   }

   public static SignatureScheme[] getSchemes() {
      // SecurityProperties.getSignatureSchemes() is called twice, once for the null test and once
      // for the result.
      return SecurityProperties.getSignatureSchemes() == null ? fallbackSchemes : SecurityProperties.getSignatureSchemes();
   }
}
