/*
 * Implements the TLS 1.2 PRF with HMAC from the given JCA provider, plus the three derivations
 * built on it. Each public derivation concatenates or hashes its inputs into a seed, picks a fixed
 * label and output length, and calls prf. The transcript hash and the HMAC use the same hash name,
 * so prfHash must match a HashAlgorithm constant name such as "SHA384". Provider failures in prf
 * become EngineRuntimeException.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.TlsCodec;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The TLS 1.2 pseudo-random function (RFC 5246 section 5) and the values derived with it: the
 * master secret, the extended master secret (RFC 7627) and the Finished verify data.
 * prfHash names the PRF hash ("SHA256", "SHA384"); null means the default SHA-256. Only TLS 1.2
 * is negotiated, so versionCode is always 0x0303.
 */
public final class KeyDerivation {

    private static final String DEFAULT_PRF_HASH = "SHA256";
    private static final int MASTER_SECRET_LENGTH = 48;
    /**
     * Fits in one block of every hash offered here, so computeVerifyData runs the PRF loop once.
     */
    private static final int VERIFY_DATA_LENGTH = 12;

    private KeyDerivation() {
    }

    /**
     * master_secret = PRF(pre_master_secret, "master secret", client_random + server_random)[0..47]
     */
    public static byte[] deriveMasterSecret(byte[] premaster, byte[] clientRandom, byte[] serverRandom,
            JsafeJCE provider, int versionCode, String prfHash) {
        // The client random comes first; swapping the two randoms gives a different secret.
        return prf(premaster, "master secret", ByteUtil.concat(clientRandom, serverRandom),
                MASTER_SECRET_LENGTH, provider, prfHash);
    }

    /**
     * master_secret = PRF(pre_master_secret, "extended master secret", session_hash)[0..47], where
     * session_hash is the hash of the given raw transcript bytes.
     */
    public static byte[] deriveExtendedMasterSecret(byte[] premaster, byte[] transcript,
            JsafeJCE provider, int versionCode, String prfHash) {
        // The transcript is hashed with the PRF hash, so a null prfHash hashes it with SHA-256.
        return prf(premaster, "extended master secret", hash(transcript, provider, prfHash),
                MASTER_SECRET_LENGTH, provider, prfHash);
    }

    /**
     * verify_data = PRF(master_secret, finished_label, Hash(handshake_messages))[0..11], the label
     * being "server finished" or "client finished". The transcript is given raw.
     */
    public static byte[] computeVerifyData(byte[] masterSecret, boolean isServer, byte[] transcript,
            JsafeJCE provider, int versionCode, String prfHash) {
        return prf(masterSecret, isServer ? "server finished" : "client finished",
                hash(transcript, provider, prfHash), VERIFY_DATA_LENGTH, provider, prfHash);
    }

    /**
     * PRF(secret, label, seed) = P_hash(secret, label + seed), cut to length bytes.
     */
    public static byte[] prf(byte[] secret, String label, byte[] seed, int length, JsafeJCE provider,
            String prfHash) {
        // A null prfHash falls back to SHA256 and gives "HmacSHA256". The same name also serves as
        // the key algorithm below.
        String macName = "Hmac" + (prfHash == null ? DEFAULT_PRF_HASH : prfHash);
        byte[] labelAndSeed = ByteUtil.concat(TlsCodec.asciiBytes(label), seed);
        try {
            Mac mac = Mac.getInstance(macName, provider);
            // Initialized once. Mac.doFinal resets the Mac while keeping the key, so the loop can
            // reuse it for every block.
            mac.init(new SecretKeySpec(secret, macName));
            byte[] output = new byte[length];
            // A(0) = seed, A(i) = HMAC(secret, A(i-1)); each block is HMAC(secret, A(i) + seed).
            byte[] a = labelAndSeed;
            int done = 0;
            while (done < length) {
                a = mac.doFinal(a);
                mac.update(a);
                byte[] block = mac.doFinal(labelAndSeed);
                // The last block is cut short. For example, a 48-byte master secret with SHA-256
                // takes 32 bytes and then 16, so the loop runs twice; with SHA-384 it runs once.
                int n = Math.min(block.length, length - done);
                System.arraycopy(block, 0, output, done, n);
                done += n;
            }
            return output;
        } catch (GeneralSecurityException e) {
            throw new EngineRuntimeException("Unable to compute the TLS PRF", e);
        }
    }

    private static byte[] hash(byte[] data, JsafeJCE provider, String prfHash) {
        String name = prfHash == null ? DEFAULT_PRF_HASH : prfHash;
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant, such as
        // "SHA-256" with a dash.
        return Digest.hash(data, HashAlgorithm.valueOf(name).getAlgorithmName(), provider);
    }
}
