// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.crypto;

/** Thrown for a FIPS 140 mode or role value that is not one. */
public class JSAFE_InvalidUseException extends Exception {
    public JSAFE_InvalidUseException(String message) {
        super(message);
    }
}
