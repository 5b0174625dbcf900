/*
 * Derives TLS 1.3 key-schedule values with HMAC and HKDF-Expand from the JsafeJCE provider.
 * expandLabel builds the HkdfLabel bytes and hands them to hkdfExpand, and deriveSecret,
 * deriveSecretEmptyTranscript and hkdfExpandLabel are thin entry points onto it. The traffic-key
 * methods fetch the Tls13HandshakeState from the handshake context, derive a traffic secret, then
 * expand "key" and "iv" from it at the cipher suite's sizes and store them there; the update
 * methods need a current secret already stored and chain from it. computeFinishedVerifyData MACs a
 * transcript hash with a key expanded under the "finished" label.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.HKDFSpec;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.SensitiveData;
import com.rsa.jsse.engine.util.FlushableSecretKey;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public final class Tls13KeySchedule {
   /**
    * One provider instance serves every Mac and SecretKeyFactory lookup here;
    * computeFinishedVerifyData instead uses the provider passed to it.
    */
   private static final Provider PROVIDER = new JsafeJCE();
   private static final byte[] LABEL_PREFIX = TlsCodec.asciiBytes("tls13 ");
   private static final byte[] KEY_LABEL = "key".getBytes();
   private static final byte[] IV_LABEL = "iv".getBytes();
   private static final byte[] FINISHED_LABEL = "finished".getBytes();
   private static final byte[] SERVER_HANDSHAKE_TRAFFIC_LABEL = "s hs traffic".getBytes();
   private static final byte[] CLIENT_HANDSHAKE_TRAFFIC_LABEL = "c hs traffic".getBytes();
   private static final byte[] SERVER_APPLICATION_TRAFFIC_LABEL = "s ap traffic".getBytes();
   private static final byte[] CLIENT_APPLICATION_TRAFFIC_LABEL = "c ap traffic".getBytes();
   private static final byte[] TRAFFIC_UPDATE_LABEL = "traffic upd".getBytes();

   private Tls13KeySchedule() {
   }

   /**
    * A null or empty key is replaced by digest-length zero bytes before use. The key spec and Mac
    * are cleared once the result is taken, and the two checked exceptions come back wrapped in
    * EngineRuntimeException.
    */
   public static byte[] hmac(HashAlgorithm hash, byte[] key, byte[] data) {
      if (key == null || key.length == 0) {
         key = new byte[hash.getDigestLength()];
      }

      try {
         SecretKeySpec keySpec = new SecretKeySpec(key, "Hmac" + hash.getName());
         Mac mac = Mac.getInstance("Hmac" + hash.getName(), PROVIDER);
         mac.init(keySpec);
         mac.update(data, 0, data.length);
         byte[] result = mac.doFinal();
         SensitiveData.clear(keySpec);
         SensitiveData.clear(mac);
         return result;
      } catch (NoSuchAlgorithmException | InvalidKeyException e) {
         throw new EngineRuntimeException(e);
      }
   }

   /**
    * A length of zero or less falls back to the digest length, and the byte length is multiplied
    * by 8 for the HKDFSpec. info.array() passes the whole backing array, so info must be a heap
    * buffer whose capacity equals its content, as expandLabel allocates it.
    */
   public static byte[] hkdfExpand(HashAlgorithm hash, byte[] secret, int length, ByteBuffer info) throws NoSuchAlgorithmException, InvalidKeySpecException {
      if (length <= 0) {
         length = hash.getDigestLength();
      }

      HKDFSpec spec = new HKDFSpec(length * 8, null, secret, info.array(), true, null);
      SecretKeyFactory factory = SecretKeyFactory.getInstance("HKDFwith" + hash.getName(), PROVIDER);
      return factory.generateSecret(spec).getEncoded();
   }

   // Encodes the TLS 1.3 HkdfLabel (length, "tls13 " + label, context) and expands the secret with it
   public static byte[] expandLabel(HashAlgorithm hash, byte[] label, byte[] secret, byte[] context, int length) throws NoSuchAlgorithmException, InvalidKeySpecException {
      if (length <= 0) {
         length = hash.getDigestLength();
      }

      // Two bytes of output length and one label-length byte make the 3, then come the prefix, the
      // label, one context-length byte and the context: label "key" with an empty context gives 3
      // + 6 + 3 + 1 + 0 = 13 bytes.
      ByteBuffer info = ByteBuffer.allocate(3 + LABEL_PREFIX.length + label.length + 1 + context.length);
      // Written after the default is applied, so the encoded length equals the output length
      // hkdfExpand is asked for.
      TlsCodec.writeUint16(info, length);
      // LABEL_PREFIX counts toward the label length byte.
      TlsCodec.writeUint8(info, LABEL_PREFIX.length + label.length);
      info.put(LABEL_PREFIX);
      info.put(label);
      TlsCodec.writeUint8(info, context.length);
      // An empty context writes only its zero length byte.
      if (context.length > 0) {
         info.put(context);
      }

      return hkdfExpand(hash, secret, length, info);
   }

   /**
    * Passes length 0, so the output is digest length, with hash.getEmptyHash() as the context.
    */
   public static byte[] deriveSecretEmptyTranscript(HashAlgorithm hash, byte[] label, byte[] secret) throws NoSuchAlgorithmException, InvalidKeySpecException {
      return hkdfExpandLabel(hash, label, secret, hash.getEmptyHash(), 0);
   }

   /**
    * The output length is context.length: a 32-byte transcript hash yields 32 bytes, and an empty
    * context falls back to the digest length.
    */
   public static byte[] deriveSecret(HashAlgorithm hash, byte[] label, byte[] secret, byte[] context) throws NoSuchAlgorithmException, InvalidKeySpecException {
      return hkdfExpandLabel(hash, label, secret, context, context.length);
   }

   /**
    * Identical to expandLabel with the same arguments.
    */
   public static byte[] hkdfExpandLabel(HashAlgorithm hash, byte[] label, byte[] secret, byte[] context, int length) throws NoSuchAlgorithmException, InvalidKeySpecException {
      return expandLabel(hash, label, secret, context, length);
   }

   /**
    * The handshake listener must be a Tls13HandshakeState, or the cast throws ClassCastException.
    * The traffic secret is returned, and the two expansions are stored on that state.
    */
   public static byte[] deriveServerTrafficKeys(HandshakeContext context, byte[] secret, byte[] transcriptHash, boolean handshake) throws NoSuchAlgorithmException, InvalidKeySpecException {
      Tls13HandshakeState state = (Tls13HandshakeState)context.getHandshakeListener();
      HashAlgorithm hash = context.getCipherSuite().getHashAlgorithm();
      int ivLength = context.getCipherSuite().getIvLength();
      int bulkKeySize = context.getCipherSuite().getBulkKeySize();
      // The handshake flag picks the handshake or the application label; the transcript hash is
      // the context.
      byte[] trafficSecret = deriveSecret(hash, handshake ? SERVER_HANDSHAKE_TRAFFIC_LABEL : SERVER_APPLICATION_TRAFFIC_LABEL, secret, transcriptHash);
      // Key and IV use an empty context and the suite's bulk key size and IV length; they are
      // stored on the state, while only the traffic secret is returned.
      state.setServerWriteKey(hkdfExpandLabel(hash, KEY_LABEL, trafficSecret, new byte[0], bulkKeySize));
      state.setServerWriteIv(hkdfExpandLabel(hash, IV_LABEL, trafficSecret, new byte[0], ivLength));
      return trafficSecret;
   }

   public static byte[] deriveClientTrafficKeys(HandshakeContext context, byte[] secret, byte[] transcriptHash, boolean handshake) throws NoSuchAlgorithmException, InvalidKeySpecException {
      Tls13HandshakeState state = (Tls13HandshakeState)context.getHandshakeListener();
      HashAlgorithm hash = context.getCipherSuite().getHashAlgorithm();
      int ivLength = context.getCipherSuite().getIvLength();
      int bulkKeySize = context.getCipherSuite().getBulkKeySize();
      byte[] trafficSecret = deriveSecret(hash, handshake ? CLIENT_HANDSHAKE_TRAFFIC_LABEL : CLIENT_APPLICATION_TRAFFIC_LABEL, secret, transcriptHash);
      state.setClientWriteKey(hkdfExpandLabel(hash, KEY_LABEL, trafficSecret, new byte[0], bulkKeySize));
      state.setClientWriteIv(hkdfExpandLabel(hash, IV_LABEL, trafficSecret, new byte[0], ivLength));
      return trafficSecret;
   }

   /**
    * Throws IllegalArgumentException while getCurrentServerTrafficSecret() is null. The "traffic upd"
    * secret replaces the stored one before the two expansions are derived from it, so the next
    * call chains from the new value.
    */
   public static void updateServerTrafficKeys(HandshakeContext context) throws NoSuchAlgorithmException, InvalidKeySpecException {
      Tls13HandshakeState state = (Tls13HandshakeState)context.getHandshakeListener();
      if (state.getCurrentServerTrafficSecret() == null) {
         throw new IllegalArgumentException("Server application traffic secret not set");
      } else {
         CipherSuite suite = context.getCipherSuite();
         HashAlgorithm hash = suite.getHashAlgorithm();
         byte[] emptyContext = new byte[0];
         // Unlike deriveSecret, the new secret is fixed at digest length with an empty context,
         // e.g. 32 bytes for SHA-256.
         byte[] trafficSecret = expandLabel(hash, TRAFFIC_UPDATE_LABEL, state.getCurrentServerTrafficSecret(), emptyContext, hash.getDigestLength());
         state.setCurrentServerTrafficSecret(trafficSecret);
         state.setServerWriteKey(expandLabel(hash, KEY_LABEL, trafficSecret, emptyContext, suite.getBulkKeySize()));
         state.setServerWriteIv(expandLabel(hash, IV_LABEL, trafficSecret, emptyContext, suite.getIvLength()));
      }
   }

   /**
    * Throws IllegalArgumentException while getCurrentClientTrafficSecret() is null. Otherwise it follows
    * updateServerTrafficKeys with the client-side accessors called here.
    */
   public static void updateClientTrafficKeys(HandshakeContext context) throws NoSuchAlgorithmException, InvalidKeySpecException {
      Tls13HandshakeState state = (Tls13HandshakeState)context.getHandshakeListener();
      if (state.getCurrentClientTrafficSecret() == null) {
         throw new IllegalArgumentException("Client application traffic secret not set");
      } else {
         CipherSuite suite = context.getCipherSuite();
         HashAlgorithm hash = suite.getHashAlgorithm();
         byte[] emptyContext = new byte[0];
         byte[] trafficSecret = expandLabel(hash, TRAFFIC_UPDATE_LABEL, state.getCurrentClientTrafficSecret(), emptyContext, hash.getDigestLength());
         state.setCurrentClientTrafficSecret(trafficSecret);
         state.setClientWriteKey(expandLabel(hash, KEY_LABEL, trafficSecret, emptyContext, suite.getBulkKeySize()));
         state.setClientWriteIv(expandLabel(hash, IV_LABEL, trafficSecret, emptyContext, suite.getIvLength()));
      }
   }

   /**
    * The finished key is expandLabel("finished") of baseKey at digest length. It is wrapped as a
    * FlushableSecretKey of type "Mac" for a TLS 1.3 RecordMac over the transcript hash, and the output
    * size is mac.getMacLength().
    */
   public static byte[] computeFinishedVerifyData(HandshakeContext context, Provider provider, HashAlgorithm hash, byte[] baseKey, byte[] transcriptHash) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
      byte[] finishedKey = hkdfExpandLabel(hash, FINISHED_LABEL, baseKey, new byte[0], hash.getDigestLength());
      FlushableSecretKey macKey = new FlushableSecretKey(finishedKey, "Mac");
      RecordMac mac = new RecordMac(context.getCipherSuite(), macKey, provider, ProtocolVersion.TLS_1_3, false);
      // The MAC input is the transcript hash alone.
      mac.write(transcriptHash, 0, transcriptHash.length);
      byte[] verifyData = new byte[mac.getMacLength()];
      mac.doFinal(verifyData, 0);
      return verifyData;
   }
}
