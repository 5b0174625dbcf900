package com.rsa.sslj.handshake;

/**
 * Exception class used to indicate an alert that occurred while wrapping or unwrapping data, most likely during a handshake. Each
 * alert has an associated description code.
 *
 * @see AlertDescription
 */
public class AlertException extends EngineRuntimeException {

    /**
     * Becomes the description of the fatal alert when the engine's wrap or unwrap catches this
     * exception. Unless real alerts are enabled, any nonzero code is replaced before sending.
     */
    private final int alertCode;

    /**
     * Constructs an alert exception with the default message for the alert code.
     *
     * @param alertCode The code for the alert this exception represents.
     * @see AlertDescription#describe(int)
     */
    public AlertException(int alertCode) {
        // The message is derived from the code alone.
        this(AlertDescription.describe(alertCode), alertCode);
    }

    /**
     * Constructs an alert exception with the specified message.
     *
     * @param message   The exception message.
     * @param alertCode The code for the alert this exception represents.
     */
    public AlertException(String message, int alertCode) {
        super(message);

        this.alertCode = alertCode;
    }

    /**
     * Constructs an alert exception with the default message for the given cause.
     *
     * @param cause     The cause of this exception.
     * @param alertCode The code for the alert this exception represents.
     */
    public AlertException(Throwable cause, int alertCode) {
        super(cause);

        this.alertCode = alertCode;
    }

    /**
     * Constructs an alert exception with the specified message and cause.
     *
     * @param message   The exception message.
     * @param cause     The exception cause.
     * @param alertCode The code for the alert this exception represents.
     */
    public AlertException(String message, Throwable cause, int alertCode) {
        super(message, cause);

        this.alertCode = alertCode;
    }

    /**
     * Returns the code of the alert related to this exception.
     *
     * @return An alert code.
     * @see AlertDescription
     */
    public int getAlertCode() {
        return alertCode;
    }
}
