/*
 * Checks SessionCacheContext directly, without handshakes. It covers how shrinking the cache picks
 * the session to keep and that locking in either order does not deadlock, whether two sessions or
 * a session and its context. It also checks that sessions written to an SSLSessionCache come back
 * intact only under the same context id. session builds minimal sessions told apart by a one-byte
 * id, which the external store also uses as its key. The locking tests run a call on another
 * thread while this thread holds one lock, and report whether the session stays free to lock
 * meanwhile.
 */
package com.rsa.sslj.handshake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsse.SSLSessionCache;
import com.rsa.jsse.TestKeys;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SessionCacheContextTest {

    /**
     * Sessions differ only in the one-byte id; the host and port are fixed.
     */
    private static SSLSessionImpl session(int id) {
        return SSLSessionImpl.createSession(0x0303, CipherSuite.fromName("TLS_AES_128_GCM_SHA256"),
                new byte[]{(byte) id}, "localhost", 443);
    }

    @Test
    void evictionSkipsExpiredSessionsAndKeepsTheMostRecentlyUsed() {
        SessionCacheContext cache = new SessionCacheContext(FipsSslContextConfig.create());
        long now = System.currentTimeMillis();
        SSLSessionImpl expired = session(1);
        // Created two timeouts ago but accessed just now: the most recently used of the three, and
        // expired.
        expired.setCreationTime(now - 2 * cache.getTimeoutMillis());
        expired.setLastAccessedTime(now);
        // recent was accessed 1000 ms ago and old 2000 ms ago, both well within the timeout.
        SSLSessionImpl recent = session(2);
        recent.setLastAccessedTime(now - 1000);
        SSLSessionImpl old = session(3);
        old.setLastAccessedTime(now - 2000);
        cache.putSession(expired);
        cache.putSession(recent);
        cache.putSession(old);

        // Shrinking to one evicts two. expired goes despite its newest access time, and of the
        // live two old was used longer ago, so only recent remains.
        cache.setSessionCacheSize(1);

        List<byte[]> ids = Collections.list(cache.getIds());
        assertEquals(1, ids.size());
        assertArrayEquals(recent.getId(), ids.get(0));
    }

    /**
     * Runs call in a new thread while this thread holds held's lock, as another thread of the
     * provider would, and tells whether session stays free to lock meanwhile.
     */
    private static boolean leavesSessionFreeWhileWaiting(Object held, Runnable call, SSLSessionImpl session)
            throws InterruptedException {
        // caller runs the call that may need both locks, and probe touches session alone.
        Thread caller = new Thread(call);
        Thread probe = new Thread(session::getLastAccessedTime);
        boolean free;
        // This thread holds held throughout, standing in for another provider thread that already
        // has it.
        synchronized (held) {
            caller.start();
            // start returns before the thread reaches any lock, so poll until caller is blocked or
            // finished; a call that never needs held finishes and the probe then succeeds at once.
            while (caller.isAlive() && caller.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            probe.start();
            // After 10 s a probe still alive means session stayed locked while caller waited; the
            // bound keeps a deadlock from hanging the test.
            probe.join(10000);
            free = !probe.isAlive();
        }
        // Leaving the block releases held so caller can finish; joining both leaves no threads
        // running into the next test.
        caller.join();
        probe.join();
        return free;
    }

    @Test
    void sessionsComparedInOppositeOrderDoNotDeadlock() throws Exception {
        // A thread comparing b with a holds b and then locks a; comparing a with b meanwhile must
        // not keep a locked while it waits for b.
        SSLSessionImpl a = session(5);
        SSLSessionImpl b = session(6);
        // This thread holds b while another thread compares a with b, and the probe locks a.
        assertTrue(leavesSessionFreeWhileWaiting(b, () -> a.compareTo(b), a));
    }

    @Test
    void sessionAndContextLockedInEitherOrderDoNotDeadlock() throws Exception {
        // Eviction and lookups hold the context and then invalidate a session; isValid and
        // invalidate on that session meanwhile must not keep it locked while they wait.
        SessionCacheContext cache = new SessionCacheContext(FipsSslContextConfig.create());
        SSLSessionImpl a = session(5);
        cache.putSession(a);
        // The context's monitor is held while isValid and then invalidate run on the cached
        // session.
        assertTrue(leavesSessionFreeWhileWaiting(cache, a::isValid, a));
        assertTrue(leavesSessionFreeWhileWaiting(cache, a::invalidate, a));
    }

    @Test
    void externalCacheRoundTripsSessionsAsDerAndReportsBadOnes() throws Exception {
        // Entries are keyed by the first id byte, enough for the one-byte ids used here.
        Map<Byte, byte[]> store = new HashMap<Byte, byte[]>();
        List<SSLSessionCache.ErrorType> errors = new ArrayList<SSLSessionCache.ErrorType>();
        SSLSessionCache external = new SSLSessionCache() {
            public byte[] getSession(byte[] id) {
                return store.get(id[0]);
            }

            public void putSession(byte[] id, byte[] der) {
                store.put(id[0], der);
            }

            public void removeSession(byte[] id) {
                store.remove(id[0]);
            }

            public void onError(byte[] id, ErrorType type, String msg) {
                // Errors are recorded in order for the final check.
                errors.add(type);
            }
        };
        X509Certificate peer = (X509Certificate) TestKeys.load("server.p12").getCertificate("server");

        SessionCacheContext cache = new SessionCacheContext(FipsSslContextConfig.create());
        // Sessions of this context go to the store under context id {9}.
        cache.setExternalCache(new byte[]{9}, external);
        SSLSessionImpl session = session(4);
        // Fills the fields the round trip must keep: master secret, peer certificate, server name
        // and fragment length code 2.
        session.setMasterSecret(new byte[48]);
        session.peerCertificates = new X509Certificate[]{peer};
        session.putState(TlsExtensionType.SERVER_NAME, new ClientServerNameExtension("localhost"));
        session.putState(TlsExtensionType.MAX_FRAGMENT_LENGTH, new TlsMaxFragmentLengthExtension(2));
        cache.putSession(session);

        // The session returned is checked field by field against what was stored.
        SSLSessionImpl back = (SSLSessionImpl) cache.getSession(session.getId());
        assertEquals(session.getSuite(), back.getSuite());
        assertArrayEquals(new byte[48], back.getMasterSecret());
        assertEquals(peer, back.getPeerCertificates()[0]);
        // The name was stored as ClientServerNameExtension and is read through
        // ServerNameExtension's getServerNames.
        assertEquals("localhost",
                ((ServerNameExtension) back.getState(TlsExtensionType.SERVER_NAME)).getServerNames().get(0).getHostname());
        assertEquals(2, ((TlsMaxFragmentLengthExtension) back.getState(TlsExtensionType.MAX_FRAGMENT_LENGTH)).getLengthCode());

        SessionCacheContext otherContext = new SessionCacheContext(FipsSslContextConfig.create());
        // Same store, context id {8}: the entry written under {9} is refused with null and
        // INVALID_CONTEXT_ID.
        otherContext.setExternalCache(new byte[]{8}, external);
        assertNull(otherContext.getSession(session.getId()));
        // A planted entry under id 5 that the context cannot decode gives null and
        // DER_DECODING_ERROR.
        store.put((byte) 5, new byte[]{0x30, 0x03, 0x02, 0x01, 0x01});
        assertNull(cache.getSession(new byte[]{5}));
        // Exactly these two errors in this order, so the earlier put and get reported none.
        assertEquals(List.of(SSLSessionCache.ErrorType.INVALID_CONTEXT_ID, SSLSessionCache.ErrorType.DER_DECODING_ERROR), errors);
    }
}
