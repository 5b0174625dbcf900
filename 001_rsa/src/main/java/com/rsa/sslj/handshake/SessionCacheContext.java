package com.rsa.sslj.handshake;

import com.rsa.jsse.SSLSessionCache;
import com.rsa.jsse.engine.util.ByteArrayWrapper;
import com.rsa.jsse.engine.util.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * Session context holding sessions by id and by peer address, or
 * delegating to an external {@link SSLSessionCache} when one is set.
 *
 * <ul>
 *  <li>All public methods are synchronized.</li>
 *  <li>
 *   When the cache is full, sessions are evicted before a new session is stored.
 *   A cache size of 0 means no limit.
 *  </li>
 * </ul>
 */
public class SessionCacheContext implements SSLSessionContext {
    
    /** Number of milliseconds in one second. */
    private static final long MILLIS_PER_SECOND = 1000;
    
    /** Default cache size. */
    private static final int DEFAULT_CACHE_SIZE = 0;
    
    /** Default Timeout zero. */
    private static final long ZERO_TIMEOUT = 0L;
    
    /** Default Limit zero. */
    private static final long ZERO_LIMIT = 0L;
    
    /** Default timeout, 1 day. */
    private static final long DEFAULT_TIMEOUT_MILLIS = 24L * 60L * 60L * MILLIS_PER_SECOND;
    
    /** Whether sessions are cached. */
    private boolean enabled = true;
    
    /** Session Cache size. */
    private int cacheSize;
    
    /** Cache timeout. */
    private long timeoutMillis;
    
    /** Sessions by id. */
    private final Map<ByteArrayWrapper, SSLSessionImpl> sessionsById;
    
    /** Sessions by peer address. */
    private final Map<String, SSLSessionImpl> sessionsByAddress;
    
    /** External session cache, or null. */
    private SSLSessionCache externalCache;
    
    /**
     * Configuration used to decode sessions read from the external cache.
     */
    final FipsSslContextConfig context;
    
    /**
     * Compared with each external session's resume data; set together with the external cache.
     */
    private byte[] contextId;
    
    /**
     * Handed out by getLock; the synchronized methods here lock on this object, not on it.
     */
    private final Object lock = new Object();
    
    /** Creates a session context with the default configuration. */
    public SessionCacheContext() {
        // Uses a freshly created default configuration.
        this(FipsSslContextConfig.create());
    }
    
    /**
     *
     * @param context
     */
    public SessionCacheContext(FipsSslContextConfig context) {
        this.context = context;
        
        // Read once at construction; 0 (the default) means no size limit.
        cacheSize = readCacheSizeProperty();
        
        timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        
        sessionsById = new HashMap<ByteArrayWrapper, SSLSessionImpl>();
        sessionsByAddress = new HashMap<String, SSLSessionImpl>();
    }
    
    /**
     * Set an external SSLSessionCache session cache.
     * Set to null to disable external cache.
     * The configured external cache will be used by the context to store/retrieve sessions.
     *
     * @param contextId context id
     * @param c external cache or null to disable external cache
     */
    public synchronized void setExternalCache(byte[] contextId, SSLSessionCache c) {
        externalCache = c;
        this.contextId = contextId;
    }
    
    /**
     * Evicts sessions so that at most targetSize remain.
     *
     * @param targetSize
     */
    private void evictSessions(int targetSize) {
        // Called only from synchronized methods. It does nothing with an external cache, for a
        // negative target, or when no more than targetSize sessions are held.
        if (externalCache == null) {
            final int currentSize = sessionsById.size();
            if (targetSize < 0 || targetSize >= currentSize) {
                return;
            } else {
                // put all session objs into an array
                final SSLSessionImpl[] sessions =
                        new ArrayList<SSLSessionImpl>(sessionsById.values()).toArray(new SSLSessionImpl[sessionsById.size()]);
                
                if (Debug.isSessionCache()) {
                    Debug.println("Exceeded cache limit of: " + cacheSize);
                }
                
                // Sorted by the ordering SSLSessionImpl defines; the sessions still held after the
                // first targetSize of them are the ones dropped, so that ordering decides which stay.
                Arrays.sort(sessions);
                
                if (Debug.isSessionCache()) {
                    Debug.println("removing expired sessions..");
                }
                // first go through and check for expired sessions
                for (int i = 0; i < sessions.length; i++) {
                    // Expired sessions go first, judged by the current timeout.
                    if (sessions[i] != null
                            && isExpired(sessions[i], timeoutMillis)) {
                        sessions[i].invalidate();
                    }
                }
                
                
                if (Debug.isSessionCache()) {
                    Debug.println("removing sessions objs that have not been used recently..");
                }
                // remove any lingering obsolete/old session objs; the expired ones invalidated
                // above are no longer held and are skipped
                int held = 0;
                for (int i = 0; i < sessions.length; i++) {
                    if (sessionsById.get(new ByteArrayWrapper(sessions[i].getId())) == sessions[i]
                            && ++held > targetSize) {
                        sessions[i].invalidate();
                    }
                }
                
                // Checked only when assertions are enabled.
                assert sessionsById.size() <= targetSize;
            }
        }
    }
    
    /**
     * Purge sessions.
     *
     * @param timeout if not zero, remove only sessions older than timeout, otherwise all objects are purged
     */
    public synchronized void purgeSessions(long timeout) {
        // Timeout 0 purges every session; otherwise only sessions whose creation time plus the
        // timeout has passed, so 60000 removes sessions older than a minute. It has no effect with
        // an external cache.
        if (externalCache == null) {
            if (Debug.isSessionCache()) {
                Debug.println("Purging cache");
            }
            // A copy is iterated so that invalidating sessions does not walk the live map.
            final SSLSessionImpl[] sessions =
                    new ArrayList<SSLSessionImpl>(sessionsById.values()).toArray(new SSLSessionImpl[sessionsById.size()]);
            for (int i = 0; i < sessions.length; i++) {
                if (sessions[i] != null
                        && (timeout == ZERO_TIMEOUT || isExpired(sessions[i], timeout))) {
                    sessions[i].invalidate();
                }
            }
        }
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * {@inheritDoc}
     */
    @Override
    public synchronized Enumeration getIds() {
        if (externalCache != null) {
            throw new UnsupportedOperationException(
                    "Get session id list is not supported when using external cache");
        }
        // A snapshot of the current keys; sessions added or removed later do not change the
        // returned enumeration.
        final List<byte[]> ids = new ArrayList<byte[]>();
        // make a copy of the id's
        for (ByteArrayWrapper id : sessionsById.keySet()) {
            ids.add(id.getBytes());
        }
        return Collections.enumeration(ids);
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * {@inheritDoc}
     */
    @Override
    public synchronized SSLSession getSession(byte[] sessionId) {
        // A null or empty id returns null before any cache, external or local, is consulted.
        if (sessionId == null || sessionId.length == 0) {
            return null;
        }
        if (externalCache != null) {
            return getExternalSession(sessionId);
        } else {
            final SSLSessionImpl session = sessionsById.get(new ByteArrayWrapper(sessionId));
            // remove invalid session from the cache
            if (session != null && isExpired(session, timeoutMillis)) { 
                // An expired session found by id is invalidated and reported as absent.
                session.invalidate();
                return null;
            }
            return session;
        }
    };
    
    /**
     * Every failure is passed to the cache's onError and turned into a null result.
     */
    private SSLSession getExternalSession(byte[] sessionId) {
        byte[] der;
        
        // call cache
        try {                
            der = externalCache.getSession(sessionId);
            if (der == null) {
                return null;
            }
        } catch (Exception e) {
            reportError(externalCache, sessionId, e, "Unable to get session from the external cache.",
                    SSLSessionCache.ErrorType.EXTERNAL_CACHE_ERROR);
            return null;
        }
        
        // session conversion
        SSLSessionImpl session;
        // UnsupportedSessionVersionException is caught before the general handler so it is
        // reported as DER_UNSUPPORTED_VERSION.
        try {
            session = SessionCodec.decodeSession(der, context);
            session.attachContext(this);
        } catch (SessionCodec.UnsupportedSessionVersionException e) {
            String msg = "Unsupported session data version: " + e.version;
            reportError(externalCache, sessionId, e, msg,
                    SSLSessionCache.ErrorType.DER_UNSUPPORTED_VERSION);
            return null;
        } catch (Exception e) {
            reportError(externalCache, sessionId, e, "Unable to convert der encoded data to session object.",
                    SSLSessionCache.ErrorType.DER_DECODING_ERROR);
            return null;
        }
        
        // check context id is correct
        if (!Arrays.equals(session.getResumeData(), contextId)) {
            reportError(externalCache, sessionId, null, "Client tried to resume a session " +
                    "which belongs to a different context id.", SSLSessionCache.ErrorType.INVALID_CONTEXT_ID);
            return null;
        }
        
        return session;
    }
    
    /**
     * Appends the exception class and message to the text; with no cache the error is only logged.
     */
    private static void reportError(SSLSessionCache cache, byte[] sessionId, Exception e,
            String msg, SSLSessionCache.ErrorType type) {
        // enhance error message with exception information
        StringBuilder errMsg = new StringBuilder(msg);
        if (e != null) {
            errMsg.append(" Exception : ").append(e.getClass().getName());
            if (e.getMessage() != null) {
                errMsg.append(", ").append(e.getMessage());
            }
        }
        
        if (cache != null) {
            cache.onError(sessionId, type, errMsg.toString());
        }
        if (Debug.isSessionCache()) {
            Debug.println(errMsg.toString(), sessionId, true);
        }
    }
    
    public synchronized SSLSessionImpl getSessionByAddress (String host, int port) {
        if (externalCache != null) {
            throw new UnsupportedOperationException(
                    "Get session by address is not supported when using external cache");
        }
        // A null host or negative port never matches. Unlike getSession, an expired match is
        // returned as null without being invalidated.
        if (host != null && port >= 0) {
            SSLSessionImpl session = sessionsByAddress.get(addressKey(host, port));
            // missing or expired sessions are not returned
            if (isExpired(session, timeoutMillis)) {
                return null;
            }
            return session;
        } else {
            return null;
        }
    }
    

    /**
     * Gets the size of the session cache.
     * If external cache is enabled, this method throws an exception.
     *
     * {@inheritDoc}
     */
    @Override
    public synchronized int getSessionCacheSize() {
        if (externalCache != null) {
            throw new UnsupportedOperationException("Get session cache size is not supported when using external cache.");
        } else {
            // a property selects whether the number of cached sessions
            // or the configured cache size is returned
            if (SecurityProperties.isOldSessionCacheSizeBehavior()) {
                // A security property chooses between the number of sessions held and the
                // configured limit.
                return sessionsById.size();
            } else {
                return cacheSize;
            }
        }
    }
    
    /**
     *
     * @return timeout in seconds
     */
    @Override
    public synchronized int getSessionTimeout() {
        // Integer division truncates: the default 86400000 ms gives 86400 s, and 1999 ms gives 1
        // s.
        return (int) (timeoutMillis / MILLIS_PER_SECOND);
    }
    
    /**
     *
     * @return timeout in milliseconds
     */
    public synchronized long getTimeoutMillis() {
        return timeoutMillis;
    }
    
    /**
     * Check whether the cache is enabled.
     *
     * @return
     */
    public synchronized boolean isEnabled() {
        return enabled;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * {@inheritDoc}
     * The call has no effect when using an external cache.
     */
    @Override
    public synchronized void setSessionCacheSize(final int cacheSizeLimit) {
        if (externalCache == null) {
            // Negative sizes are rejected; 0 removes the limit and never triggers eviction.
            if (cacheSizeLimit < 0) {
                throw new IllegalArgumentException("Cache Size cannot be negative");
            }
            cacheSize = cacheSizeLimit;
            if (cacheSize != DEFAULT_CACHE_SIZE && sessionsById.size() > cacheSize) {
                evictSessions(cacheSize);
            }
        }
    }
    
    /***
     * {@inheritDoc}
     * <p>
     * {@inheritDoc}
     * The call has no effect when using an external cache.
     */
    @Override
    public synchronized void setSessionTimeout(final int timeoutSeconds) {
        if (externalCache == null) {
            if (timeoutSeconds < 0) {
                throw new IllegalArgumentException("Session timeout cannot be negative");
            }
            // Multiplied as long so large values do not overflow int; 86400 s becomes 86400000 ms.
            timeoutMillis = (long)timeoutSeconds * MILLIS_PER_SECOND;
        }
    }
    
    /**
     *
     * @param timeout timeout in ms (>= 0)
     */
    public synchronized void setTimeoutMillis(long timeout) {
        if (externalCache == null) {
            // Ignored while an external cache is set, like setSessionTimeout.
            this.timeoutMillis = timeout;
        }
    }
    
    /**
     * Set whether to use the cache
     *
     * @param enabled
     */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling empties the local cache; enabling again does not bring the sessions back.
        if (externalCache == null && !enabled) {
            evictSessions(0);
        }
    }
    
    /**
     * 
     *  Removes the session from the session cache.
     * @param sessionid 
     */
    public synchronized void removeSession(byte[] sessionid) {
        if (externalCache != null) {
            try {
                externalCache.removeSession(sessionid);
            } catch (Exception e) { 
                   reportError(externalCache, sessionid, e, "Unable to remove session from the external cache.",
                    SSLSessionCache.ErrorType.EXTERNAL_CACHE_ERROR);                
            }
        } else {
            final SSLSession session = sessionsById.get(new ByteArrayWrapper(sessionid));
            if (session != null) {
                // Both indexes are updated; the address key is rebuilt from the session's own peer
                // host and port, and that entry goes only while it is still this session.
                sessionsById.remove(new ByteArrayWrapper(sessionid));
                sessionsByAddress.remove(addressKey(session.getPeerHost(), session.getPeerPort()), session);
            }
        }
    }
    
    /**
     * Add a session to the context
     *
     * @param session the session to be added, no effect if session is null or cache is not enabled
     */
    public synchronized void putSession(SSLSessionImpl session) {
        // A disabled cache ignores puts, whether local or external.
        if (!enabled || session == null) {
            return;
        }
        // Attached before storing in either cache.
        session.attachContext(this);
        
        if (externalCache != null) {
            if (Debug.isSessionCache()) {
                Debug.println("adding session to external session cache, " + session.toString());
            }
            try {
                // Encoding needs the session's resume data; any failure is reported to the cache,
                // not thrown.
                externalCache.putSession(session.getId(), SessionCodec.encodeSession(session));
            } catch (Exception e) {
                reportError(externalCache, session.getId(), e, "Unable to store session to the external cache.",
                    SSLSessionCache.ErrorType.EXTERNAL_CACHE_ERROR);
            }
        } else {
            // When full, eviction goes down to cacheSize - 1 so the add below keeps the count at
            // the limit: with a limit of 100 and 100 held, 99 remain, then 100.
            if (cacheSize != DEFAULT_CACHE_SIZE && sessionsById.size() >= cacheSize) {
                // evict any excess objects
                evictSessions(cacheSize - 1);
            }
            if (Debug.isSessionCache()) {
                Debug.println("adding session to session cache, " + session.toString());
            }
            // A session with an existing id replaces the earlier entry.
            sessionsById.put(new ByteArrayWrapper(session.getId()), session);
            // Indexed by address only with a host and a non-negative port; a later session for the
            // same address replaces the earlier one there.
            if (session.getPeerHost() != null && session.getPeerPort() >= 0) {
                sessionsByAddress.put(addressKey(session.getPeerHost(), session.getPeerPort()), session);
            }
        }
    }
    
    private static String addressKey(String host, int port) {
        // Lower-cased so host case does not matter: "Example.COM" and 443 give "example.com:443".
        return (host + ":" + port).toLowerCase(Locale.ROOT);
    }
    
    /**
     * The session is expired.
     *
     * @param session the session to be checked for expiration
     * @param timeoutRelativeMillis timeout in milliseconds, 0 for no timeout
     * @return true if the session is null or expired
     */
    static boolean isExpired(SSLSession session, long timeoutRelativeMillis) {
        // Null counts as expired and a timeout of 0 means never. The boundary is inclusive:
        // created at 1000 with timeout 500, the session is expired from time 1500.
        return session == null
                || (timeoutRelativeMillis != ZERO_TIMEOUT && session.getCreationTime() + timeoutRelativeMillis <= System.currentTimeMillis());
    }
    
    /**
     * read cache size property.
     *
     * @return the property, returns default if the property is not set or invalid
     */
    private static int readCacheSizeProperty() {
        // The following property is used by JSSE to set the cachesize
        // Valid Values >= 0, Default == 0
        int cacheSize = DEFAULT_CACHE_SIZE;
        final String p = System.getProperty("javax.net.ssl.sessionCacheSize");
        if (p != null) {
            try {
                // An unparsable value leaves the default of 0.
                cacheSize = Integer.parseInt(p);
            } catch (Exception e) {
            }
            if (cacheSize < 0) {
                // A negative value also falls back to 0, meaning no limit.
                cacheSize = DEFAULT_CACHE_SIZE;
            }
        }
        return cacheSize;
    }
    
    boolean hasExternalCache() {
        return externalCache != null;
    }
    
    byte[] getContextId() {
        return contextId;
    }
    
    Object getLock() {
        return lock;
    }
    
}
