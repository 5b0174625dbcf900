// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.crypto;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

/** Reports the JDK's own crypto policy. */
public final class PolicyChecker {
    public enum JurisdictionPolicyLevel { LIMITED, UNLIMITED }

    private PolicyChecker() {
    }

    public static JurisdictionPolicyLevel getJurisdictionPolicyLevel() {
        try {
            return Cipher.getMaxAllowedKeyLength("AES") == Integer.MAX_VALUE
                ? JurisdictionPolicyLevel.UNLIMITED : JurisdictionPolicyLevel.LIMITED;
        } catch (NoSuchAlgorithmException e) {
            return JurisdictionPolicyLevel.LIMITED;
        }
    }
}
