/*
 * Maps each TLS record content type to its display name and numeric wire code, and finds a type
 * from its code.
 */
package com.rsa.sslj.handshake;

public enum ContentType {
    CHANGE_CIPHER_SPEC("ChangeCipherSpec", 20),
    ALERT("Alert", 21),
    HANDSHAKE("Handshake", 22),
    APPLICATION_DATA("ApplicationData", 23),
    HEARTBEAT("Heartbeat", 24);

    private final String name;
    private final int code;

    ContentType(String name, int code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }


    @Override
    public String toString() {
        return name;
    }

    /**
     * Scans the five constants in order. For example, 22 gives HANDSHAKE, while an unlisted code
     * such as 25 throws EngineRuntimeException instead of returning null.
     */
    public static ContentType fromCode(int code) {
        for (ContentType contentType : ContentType.values()) {
            if (contentType.getCode() == code) {
                return contentType;
            }
        }
        throw new EngineRuntimeException("Unknown TLS content type");
    }
}
