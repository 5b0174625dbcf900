// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.crypto;

public final class CryptoJVersion {
    private CryptoJVersion() {
    }

    public static String getVersionString() {
        return "6.3 (stand-in on Java " + System.getProperty("java.version") + ")";
    }
}
