/*
 * Declares one flush operation with no arguments, no result and no checked exception.
 */
package com.rsa.sslj.handshake;

public interface Flushable {
    void flush();
}
