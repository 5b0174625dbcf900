package com.rsa.jsse;

/**
 * An external session cache, implemented by the application and set on a session context. The
 * sessions are passed as DER encoded bytes, keyed by session id.
 */
public interface SSLSessionCache {

    /**
     * The kinds of error reported to {@link #onError}.
     */
    enum ErrorType {
        /** A call of this cache threw. */
        EXTERNAL_CACHE_ERROR,
        /** The session data has a version this library cannot read. */
        DER_UNSUPPORTED_VERSION,
        /** The session data could not be decoded. */
        DER_DECODING_ERROR,
        /** The session belongs to another session context. */
        INVALID_CONTEXT_ID
    }

    /**
     * @param id the session id.
     * @return the DER encoded session, or null when not cached.
     */
    byte[] getSession(byte[] id);

    /**
     * @param id the session id.
     * @param der the DER encoded session.
     */
    void putSession(byte[] id, byte[] der);

    /**
     * @param id the session id.
     */
    void removeSession(byte[] id);

    /**
     * Reports a failure to use a cached session.
     *
     * @param id the session id.
     * @param type the kind of error.
     * @param msg a description.
     */
    void onError(byte[] id, ErrorType type, String msg);
}
