package com.rsa.sslj.handshake;

/**
 * Runtime exception for general JSSE Engine failures.
 */
public class EngineRuntimeException extends RuntimeException {

    /**
     * Creates an engine exception with no message.
     */
    public EngineRuntimeException() {
        // Unchecked, so it can leave the record-layer callbacks. The engine's wrap and unwrap turn
        // it into a fatal alert with code 80, unless it is an AlertException.
        super();
    }

    /**
     * Creates an engine exception with the given message.
     *
     * @param message The exception message.
     */
    public EngineRuntimeException(String message) {
        super(message);
    }

    /**
     * Creates an engine exception with the given cause.
     *
     * @param cause cause.
     */
    public EngineRuntimeException(Throwable cause) {
        super(cause);
    }

    /**
     * Creates an engine exception with the given cause and message.
     *
     * @param message The exception message.
     * @param cause   exception cause.
     */
    public EngineRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
