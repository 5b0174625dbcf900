/*
 * Holds the state of one TLS session and answers the SSLSession queries on it: id, cipher suite,
 * protocol version, master secret, certificates, per-extension state and application values.
 * Instances come only from the two static factories, since the constructor is private. A session
 * joins a cache once attachContext links it to a SessionCacheContext. invalidate wipes the master
 * secret and unlinks the session, and isValid also invalidates it when the context no longer holds
 * it or reports it expired. Sessions order by last access, most recent first.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.HexDump;
import com.rsa.jsse.engine.util.SensitiveDataCleaner;

import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;

public final class SSLSessionImpl
  implements Comparable, SSLSession
{
  private static final String PEER_NOT_AUTHENTICATED = "Peer not authenticated";

  /**
   * The id is cloned on the way in and out, so callers cannot change the id the context looks the
   * session up by.
   */
  private final byte[] sessionId;
  /**
   * attachContext sets this from the context id when the context has an external cache and nothing
   * was set before; setResumeData may replace it.
   */
  private byte[] resumeData;

  CipherSuite suite;

  /**
   * Null until setMasterSecret is called, and null again after invalidate.
   */
  private byte[] masterSecret;

  ProtocolVersion protocolVersion;
  private long creationTime;
  /**
   * Zero means never set, and getLastAccessedTime then reports the creation time.
   */
  private long lastAccessedTime;
  private final String peerHost;
  private final int peerPort;

  /**
   * Volatile because isValid reads it outside the lock, after invalidate may have written it on
   * another thread.
   */
  private volatile boolean invalidated;

  /**
   * A synchronized map, so the value methods need no session lock; null keys and values are
   * rejected before they reach it.
   */
  private final Map<String, Object> values;

  /**
   * Null means the peer was not authenticated; setPeerCertificates fills it only on its first
   * call.
   */
  X509Certificate[] peerCertificates;

  private X509Certificate[] localCertificates;

  private SessionCacheContext sessionContext;

  /**
   * Guarded by this session's lock through putState and getState.
   */
  private final EnumMap<TlsExtensionType, TlsExtension> stateMap;
  /**
   * Both buffer sizes are derived from this; it stays 16384 unless setMaxFragmentSize changes it.
   */
  private int maxFragmentSize = 16384;
  private SuiteBMode.ConnectionStatus suiteBStatus = SuiteBMode.ConnectionStatus.NOT_SUITEB;
  private boolean extendedMasterSecret = true;

  public static SSLSessionImpl createRandomSession(int version, CipherSuite suite, SecureRandom random, String peerHost, int peerPort) {
    if (random == null) {
      throw new IllegalArgumentException("SecureRandom cannot be null for SSLSessionImpl");
    }
    // The random id is 32 bytes.
    byte[] sessionId = new byte[32];
    random.nextBytes(sessionId);

    return new SSLSessionImpl(version, suite, sessionId, peerHost, peerPort);
  }

  public static SSLSessionImpl createSession(int version, CipherSuite suite, byte[] sessionId, String peerHost, int peerPort) {
    return new SSLSessionImpl(version, suite, sessionId, peerHost, peerPort);
  }

  private SSLSessionImpl(int version, CipherSuite suite, byte[] sessionId, String peerHost, int peerPort)
  {
    // The null check only holds when assertions are enabled; otherwise an unknown code leaves a
    // null version that getProtocol would fail on.
    this.protocolVersion = ProtocolVersion.fromCode(version);
    assert (this.protocolVersion != null);

    this.creationTime = System.currentTimeMillis();
    this.suite = suite;

    assert (sessionId != null);
    this.sessionId = ((byte[])sessionId.clone());

    this.peerHost = peerHost;
    this.peerPort = peerPort;

    // The first key given to the map fixes nothing about types; it accepts any non-null value
    // putValue passes.
    this.values = Collections.synchronizedMap(new HashMap());

    this.stateMap = new EnumMap(TlsExtensionType.class);

    if (Debug.isSession())
      Debug.println("*** Session created: \n" + toString());
  }

  public byte[] getMasterSecret()
  {
    // Returns a copy, so callers cannot alter the stored secret, and invalidate's wipe leaves
    // earlier copies untouched.
    return this.masterSecret == null ? null : (byte[])this.masterSecret.clone();
  }

  public void setMasterSecret(byte[] masterSecret) {
    // Stores a copy, so the caller may wipe its own array; a null argument throws
    // NullPointerException.
    this.masterSecret = ((byte[])masterSecret.clone());
  }

  public void setCreationTime(long creationTime) {
    this.creationTime = creationTime;
  }

  public synchronized void putState(TlsExtensionType extType, TlsExtension state) {
    this.stateMap.put(extType, state);
  }

  public synchronized TlsExtension getState(TlsExtensionType extType) {
    return (TlsExtension)this.stateMap.get(extType);
  }

  public int getApplicationBufferSize()
  {
    // With the default fragment size this is 16384 + 64 + 256 = 16704 bytes.
    return this.maxFragmentSize + 64 + 256;
  }

  public String getCipherSuite()
  {
    return this.suite.getName();
  }

  public CipherSuite getSuite() {
    return this.suite;
  }

  public long getCreationTime()
  {
    return this.creationTime;
  }

  public byte[] getId() {
    return (byte[])this.sessionId.clone();
  }

  public synchronized long getLastAccessedTime()
  {
    return this.lastAccessedTime != 0L ? this.lastAccessedTime : this.creationTime;
  }

  public synchronized void setLastAccessedTime(long lastAccessedTime) {
    this.lastAccessedTime = lastAccessedTime;
  }

  public Certificate[] getLocalCertificates()
  {
    return this.localCertificates;
  }

  public void setLocalCertificates(X509Certificate[] localCertificates)
  {
    this.localCertificates = localCertificates;
  }

  public Principal getLocalPrincipal()
  {
    return this.localCertificates == null ? null : this.localCertificates[0].getSubjectX500Principal();
  }

  public int getPacketBufferSize()
  {
    // Five bytes more than the application buffer: 16709 with the default fragment size.
    return this.maxFragmentSize + 64 + 256 + 5;
  }

  /**
   * Unlike getPeerCertificates, an unauthenticated session yields an empty array, not an
   * exception. Each certificate is re-parsed from its encoding into the javax.security.cert type,
   * and any failure becomes SSLPeerUnverifiedException.
   */
  public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
    if (this.peerCertificates == null) {
      return new javax.security.cert.X509Certificate[0];
    }

    javax.security.cert.X509Certificate[] chain = new javax.security.cert.X509Certificate[this.peerCertificates.length];

    for (int i = 0; i < this.peerCertificates.length; i++) {
      try {
        chain[i] = javax.security.cert.X509Certificate.getInstance(this.peerCertificates[i].getEncoded());
      } catch (CertificateException|CertificateEncodingException e) {
        throw new SSLPeerUnverifiedException("Peer not authenticated" + e.getMessage());
      }
    }

    return chain;
  }

  public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException
  {
    if (this.peerCertificates == null) {
      throw new SSLPeerUnverifiedException("Peer not authenticated");
    }

    return (Certificate[])this.peerCertificates.clone();
  }

  public void setPeerCertificates(X509Certificate[] certs) {
    // Later calls are ignored once a chain is set; a null argument on the first call throws
    // NullPointerException.
    if (this.peerCertificates == null)
      this.peerCertificates = ((X509Certificate[])certs.clone());
  }

  public String getPeerHost()
  {
    return this.peerHost;
  }

  public int getPeerPort()
  {
    return this.peerPort;
  }

  public Principal getPeerPrincipal() throws SSLPeerUnverifiedException
  {
    if (this.peerCertificates == null) {
      throw new SSLPeerUnverifiedException("Peer not authenticated");
    }

    // The subject of the first certificate in the chain is returned.
    return this.peerCertificates[0].getSubjectX500Principal();
  }

  public String getProtocol()
  {
    return this.protocolVersion.toString();
  }

  public ProtocolVersion getProtocolVersion() {
    return this.protocolVersion;
  }

  public SSLSessionContext getSessionContext()
  {
    synchronized (this) {
      return this.sessionContext;
    }
  }

  public boolean isExtendedMasterSecret() {
    return this.extendedMasterSecret;
  }

  public void setExtendedMasterSecret(boolean extendedMasterSecret) {
    this.extendedMasterSecret = extendedMasterSecret;
  }

  /**
   * A null key throws IllegalArgumentException rather than returning null.
   */
  public Object getValue(String name)
  {
    if (name == null) {
      throw new IllegalArgumentException("Key is null");
    }

    return this.values.get(name);
  }

  public String[] getValueNames()
  {
    // The names are copied into a new array, so later puts and removes do not change it.
    List list = new ArrayList(this.values.keySet());

    String[] names = (String[])list.toArray(new String[0]);
    return names;
  }

  public void invalidate()
  {
    // The context is detached before removeSession runs, so a second invalidate finds none and
    // does not remove the id again. removeSession runs without this session's lock, as the
    // context locks itself and then its sessions.
    SessionCacheContext context = null;

    synchronized (this) {
      this.invalidated = true;

      // The bytes are wiped in place before the reference is dropped.
      SensitiveDataCleaner.clear(this.masterSecret);
      this.masterSecret = null;

      if (Debug.isSession()) {
        Debug.println("***Session invalidated: \n" + toString());
      }

      if (this.sessionContext != null) {
        context = this.sessionContext;
        this.sessionContext = null;
      }
    }

    if (context != null)
      context.removeSession(this.sessionId);
  }

  public boolean isValid()
  {
    // As a side effect, a session with no context, or one no longer in its context's cache, is
    // invalidated. The timeout is in seconds, so it is scaled to milliseconds. The context is
    // asked without this session's lock, as it locks itself and then its sessions.
    SSLSessionContext context = getSessionContext();
    SSLSession cachedSession = context != null ? context.getSession(this.sessionId) : null;

    if (cachedSession != null) {
      if (SessionCacheContext.isExpired(cachedSession, context.getSessionTimeout() * 1000L)) {
        invalidate();
      }
    }
    else invalidate();

    // A zero-length id, as in NULL_SESSION, is never valid, even before any invalidate.
    return (this.sessionId.length > 0) && (!this.invalidated);
  }

  public void putValue(String key, Object value)
  {
    if ((key == null) || (value == null)) {
      throw new IllegalArgumentException("The key and/or value cannot be null");
    }

    Object oldValue = this.values.put(key, value);

    // The replaced value is unbound before the new one is bound, so storing the same listener
    // again calls valueUnbound and then valueBound on it.
    if ((oldValue instanceof SSLSessionBindingListener)) {
      SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, key);
      ((SSLSessionBindingListener)oldValue).valueUnbound(event);
    }

    if ((value instanceof SSLSessionBindingListener)) {
      SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, key);
      ((SSLSessionBindingListener)value).valueBound(event);
    }
  }

  void attachContext(SessionCacheContext sctx)
  {
    // This locks on the context's lock, not on this session. The first context attached is kept,
    // but a later call may still set resumeData.
    synchronized (sctx.getLock()) {
      if (this.sessionContext == null) {
        this.sessionContext = sctx;
      }

      if ((sctx.hasExternalCache()) && (this.resumeData == null))
        this.resumeData = sctx.getContextId();
    }
  }

  public void removeValue(String key)
  {
    if (key == null) {
      throw new IllegalArgumentException("Key to be removed cannot be null");
    }

    // Only a removed value that is a binding listener is notified; removing an absent key does
    // nothing more.
    Object oldValue = this.values.remove(key);

    if ((oldValue instanceof SSLSessionBindingListener)) {
      SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, key);
      ((SSLSessionBindingListener)oldValue).valueUnbound(event);
    }
  }

  /**
   * The result is negative when this session was accessed more recently, so sorting puts the most
   * recent first; for example, times 200 and 100 give -1.
   */
  public int compareByAccessTime(SSLSessionImpl other)
  {
    int ret = 0;
    if (getLastAccessedTime() > other.getLastAccessedTime())
      ret = -1;
    else if (getLastAccessedTime() < other.getLastAccessedTime()) {
      ret = 1;
    }

    return ret;
  }

  public String toString()
  {
    // The id is shown as hex, and the suite must be non-null for getCipherSuite.
    return "[Session ID [" + HexDump.hexDump(this.sessionId, 0, this.sessionId.length) + "], " + getCipherSuite() + "]";
  }

  int getMaxFragmentSize()
  {
    return this.maxFragmentSize;
  }

  void setMaxFragmentSize(int maxFragmentSize) {
    this.maxFragmentSize = maxFragmentSize;
  }

  public void setSuiteBStatus(SuiteBMode.ConnectionStatus status) {
    this.suiteBStatus = status;
  }

  public SuiteBMode.ConnectionStatus getSuiteBStatus() {
    return this.suiteBStatus;
  }

  /**
   * The array is stored and returned as the same object, not copied.
   */
  public synchronized void setResumeData(byte[] resumeData)
  {
    this.resumeData = resumeData;
  }

  public synchronized byte[] getResumeData() {
    return this.resumeData;
  }

  public int compareTo(Object other)
  {
    // Throws ClassCastException when other is not an SSLSessionImpl.
    return compareByAccessTime((SSLSessionImpl)other);
  }

  /**
   * A shared placeholder with an empty id, the NULL_SUITE and no peer host; its empty id makes
   * isValid return false.
   */
  public static final SSLSessionImpl NULL_SESSION = createSession(ProtocolVersion.TLS_1_2.getCode(), CipherSuite.NULL_SUITE, new byte[0], null, -1);
}
