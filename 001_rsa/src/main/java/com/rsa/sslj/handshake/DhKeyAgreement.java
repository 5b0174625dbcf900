/*
 * Runs finite-field Diffie-Hellman for the handshake: an instance holds one side's group
 * parameters (p, g and, when known, the subgroup order q), its key pair and its encoded public
 * value, and turns a peer's public value bytes into a shared secret through the JCE provider given
 * at construction. Static tables filled once in the static initializer map named groups, key sizes
 * and (p, g) pairs to parameter specs, and the instance methods use them to pick parameters or
 * recover q for a received (p, g). An instance is set up either by a generateKeyPair* method for
 * its own side or by the four-argument constructor for a peer's parameters and value.
 * computeSharedSecret uses privateKey, which only the key-pair methods set, and agree checks the
 * peer value's range before the provider computes the secret.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.Assurance;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.X942DHParameterSpec;
import com.rsa.jsafe.provider.X942DHPublicKeySpec;
import com.rsa.jsse.engine.util.ArrayCopier;
import com.rsa.jsse.engine.util.ByteUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public class DhKeyAgreement {
    private static final String ALGORITHM_NAME = "DiffieHellman";
    /**
     * Shared by both rejection branches of checkPublicKeyRange, so null fields and out-of-range
     * values give the same error text.
     */
    private static final String INVALID_KEY_MESSAGE = "Invalid public key";
    /**
     * Lower and upper bounds that getKeySize clamps a cipher suite's requested DH size into before
     * looking it up in groupsBySize.
     */
    private static final int MIN_KEY_BITS = 1024;
    private static final int MAX_KEY_BITS = 4096;
    /**
     * Holds entries only for FFDHE2048, FFDHE3072 and FFDHE4096; generateKeyPair and
     * createPublicKeyForGroup throw "Unsupported DH group" for any other NamedGroup.
     */
    private static final Map<NamedGroup, X942DHParameterSpec> groupsByEnum = new EnumMap<NamedGroup, X942DHParameterSpec>(NamedGroup.class);
    /**
     * Keyed by bit size and read by generateKeyPairBySize; the static initializer fills 512, 1024,
     * 2048, 3072 and 4096, and registerGroup can add or replace entries later.
     */
    private static final Map<Integer, X942DHParameterSpec> groupsBySize = new HashMap<Integer, X942DHParameterSpec>();
    /**
     * Keyed by the exact (p, g) pair, so a peer's parameters are recognised only when both values
     * match a registered group; this is how q is recovered for received parameters.
     */
    static final Map<GroupKey, X942DHParameterSpec> groupsByPrime = new HashMap<GroupKey, X942DHParameterSpec>();
    private BigInteger prime;
    private BigInteger generator;
    /**
     * Stays null when (p, g) is not in groupsByPrime and no q was supplied; parsePublicKey then
     * builds a plain DH key spec without q.
     */
    private BigInteger subgroupOrder;
    /**
     * Own or peer public value Y as produced by ByteUtil.stripSign; createPublicKey reads such
     * bytes back with new BigInteger(1, ...), so they are always taken as a positive number.
     */
    private byte[] publicKeyBytes;
    /**
     * Set directly by the key-pair methods; for instances built from peer parameters it stays null
     * until getPublicKey parses publicKeyBytes.
     */
    private DHPublicKey publicKey;
    private DHPrivateKey privateKey;
    private final JsafeJCE jsafeProvider;

    /**
     * Own-side instance: prime, generator, keys and publicKeyBytes are all null until one of the
     * generateKeyPair* methods runs.
     */
    public DhKeyAgreement(JsafeJCE provider) {
        this.jsafeProvider = provider;
    }

    /**
     * Peer-side instance holding received parameters p, g and public value A; no key pair is
     * generated here, so getPrivateKey returns null and computeSharedSecret cannot be used on it.
     */
    public DhKeyAgreement(BigInteger p, BigInteger g, byte[] A, JsafeJCE provider) {
        this.prime = p;
        this.generator = g;
        this.publicKeyBytes = ArrayCopier.copy(A);
        this.jsafeProvider = provider;
        // Recovers q only when (p, g) is a registered group; for an unknown pair subgroupOrder
        // stays null and later parsing uses the plain DH spec.
        X942DHParameterSpec group = groupsByPrime.get(new GroupKey(p, g));
        if (group != null) {
            this.subgroupOrder = group.getQ();
        }

    }

    /**
     * Null until a generateKeyPair* method has run on this instance.
     */
    public DHPrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public JsafeJCE getProvider() {
        return this.jsafeProvider;
    }

    /**
     * Static path for named groups: looks the group up in groupsByEnum and takes the pair from
     * KeyPairCache keyed by the NamedGroup, turning any GeneralSecurityException into the
     * unchecked EngineRuntimeException.
     */
    public static KeyPair generateKeyPair(NamedGroup group, SecureRandom rand, byte[] seed, JsafeJCE jsafeProvider) {
        X942DHParameterSpec params = groupsByEnum.get(group);
        if (params == null) {
            throw new EngineRuntimeException("Unsupported DH group");
        } else {
            try {
                return KeyPairCache.getKeyPair(group, "DiffieHellman", jsafeProvider, params, rand, seed);
            } catch (GeneralSecurityException e) {
                throw new EngineRuntimeException("Could not generate DH key pairs", e);
            }
        }
    }

    /**
     * Chooses parameters from the cipher suite's DH size after clamping, gets a key pair from
     * KeyPairCache keyed by the bit size, and records p, g, q and the encoded Y so later peer
     * values are parsed in the same group. The clamped size must have an entry in groupsBySize,
     * either from the static initializer or from registerGroup. Example: a suite size of 8192
     * clamps to 4096 and selects ffdhe4096, or the 1024 entry when the DHE key size is limited.
     */
    public void generateKeyPairBySize(SecureRandom rand, byte[] seed, CipherSuite cipherSuite) throws GeneralSecurityException {
        int bits = this.getKeySize(cipherSuite);
        X942DHParameterSpec params = groupsBySize.get(bits);
        KeyPair keyPair = KeyPairCache.getKeyPair(bits, "DiffieHellman", this.jsafeProvider, params, rand, seed);
        this.privateKey = (DHPrivateKey) keyPair.getPrivate();
        this.publicKey = (DHPublicKey) keyPair.getPublic();
        // Stored so parsePublicKey can later rebuild the peer's public value in this same group.
        this.prime = params.getP();
        this.generator = params.getG();
        if (params instanceof X942DHParameterSpec) {
            this.subgroupOrder = params.getQ();
        }

        // Encoded form of Y that is sent to the peer; getPublicKeyBytes returns it.
        this.publicKeyBytes = ByteUtil.stripSign(this.publicKey.getY());
    }

    // Clamps the suite's DH key size to the supported range.
    private int getKeySize(CipherSuite cipherSuite) {
        // Example: a suite reporting 512 is raised to 1024 and one reporting 6144 is lowered to
        // 4096; a value between the bounds is returned unchanged.
        int size = CipherSuite.keySizeFor(cipherSuite, "DH");
        if (size < MIN_KEY_BITS) {
            size = MIN_KEY_BITS;
        }

        if (size > MAX_KEY_BITS) {
            size = MAX_KEY_BITS;
        }

        return size;
    }

    /**
     * Same as generateKeyPairWithQ with no q, so q can then come only from groupsByPrime when (p,
     * g) is a registered group.
     */
    public void generateKeyPairForParams(BigInteger g, BigInteger p, SecureRandom rand, byte[] seed) throws GeneralSecurityException {
        this.generateKeyPairWithQ(g, p, null, rand, seed);
    }

    /**
     * Parameter choice runs in a fixed order: a registered (p, g) wins and supplies its own q even
     * if the caller passed a different one; otherwise a caller-supplied q gives an X9.42 spec;
     * otherwise a plain spec without q is used. Note the argument order is g before p.
     */
    public void generateKeyPairWithQ(BigInteger g, BigInteger p, BigInteger q, SecureRandom rand, byte[] seed) throws GeneralSecurityException {
        this.generator = g;
        this.prime = p;
        DHParameterSpec params = null;
        // The same GroupKey serves both as the lookup key here and as the KeyPairCache key below.
        GroupKey key = new GroupKey(p, g);
        params = groupsByPrime.get(key);
        if (params != null) {
            // The cast holds because every value put into groupsByPrime is an X942DHParameterSpec.
            this.subgroupOrder = ((X942DHParameterSpec) params).getQ();
        } else if (q != null) {
            params = new X942DHParameterSpec(p, g, q);
            this.subgroupOrder = q;
        } else {
            params = new DHParameterSpec(p, g);
        }

        KeyPair keyPair = KeyPairCache.getKeyPair(key, "DiffieHellman", this.jsafeProvider, params, rand, seed);
        this.privateKey = (DHPrivateKey) keyPair.getPrivate();
        this.publicKey = (DHPublicKey) keyPair.getPublic();
        this.publicKeyBytes = ByteUtil.stripSign(this.publicKey.getY());
    }

    /**
     * Computes the raw shared secret in three steps: range check of the peer value, an extra
     * provider validation only in FIPS 140 mode for keys carrying X9.42 parameters, then the
     * provider's key agreement. Every failure surfaces as the unchecked EngineRuntimeException,
     * never as a checked exception.
     */
    public static byte[] agree(DHPrivateKey privateKey, DHPublicKey publicKey, JsafeJCE jsafeProvider) {
        checkPublicKeyRange(publicKey);
        // The extra check applies only when the key has X9.42 parameters (with q) and FIPS 140
        // mode is on; a false result from Assurance.isValidPublicKey and an InvalidKeyException
        // both produce the same message.
        if (publicKey.getParams() instanceof X942DHParameterSpec && FipsUtils.isInFips140Mode()) {
            try {
                if (!Assurance.isValidPublicKey(publicKey)) {
                    throw new EngineRuntimeException("Invalid public key");
                }
            } catch (InvalidKeyException e) {
                throw new EngineRuntimeException("Invalid public key");
            }
        }

        KeyAgreement agreement = null;

        try {
            // A fresh KeyAgreement is created on each call; the JCE requires init with the private
            // key before doPhase, and lastPhase true lets generateSecret return the secret bytes.
            agreement = KeyAgreement.getInstance("DiffieHellman", jsafeProvider);
            agreement.init(privateKey);
            agreement.doPhase(publicKey, true);
            return agreement.generateSecret();
        } catch (GeneralSecurityException e) {
            throw new EngineRuntimeException("Error generating secret", e);
        }
    }

    // Rejects public values outside 2 <= y <= p - 2.
    private static void checkPublicKeyRange(DHPublicKey publicKey) {
        // Missing parameters, missing p or missing y are rejected with the same message as an
        // out-of-range value. Example with p = 23: y = 1 fails the first test, y = 22 equals p - 1
        // and fails the second, and y = 2 through 21 pass.
        DHParameterSpec params = publicKey.getParams();
        BigInteger y = publicKey.getY();
        if (params == null || params.getP() == null || y == null) {
            throw new EngineRuntimeException(INVALID_KEY_MESSAGE);
        }
        BigInteger p = params.getP();
        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
            throw new EngineRuntimeException(INVALID_KEY_MESSAGE);
        }
    }

    /**
     * Parses the peer bytes with this instance's p, g and q, so those must already be set by the
     * constructor or a key-pair method, then delegates to agree with this instance's private key.
     */
    public byte[] computeSharedSecret(byte[] remotePubKey) {
        DHPublicKey remotePub = this.parsePublicKey(remotePubKey);
        return agree(this.privateKey, remotePub, this.jsafeProvider);
    }

    public BigInteger getPrime() {
        return this.prime;
    }

    public BigInteger getGenerator() {
        return this.generator;
    }

    public BigInteger getSubgroupOrder() {
        return this.subgroupOrder;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes what this instance
     * holds.
     */
    public byte[] getPublicKeyBytes() {
        return this.publicKeyBytes;
    }

    /**
     * Produces the same encoding as publicKeyBytes, for keys not held by an instance.
     */
    public static byte[] encodePublicKey(DHPublicKey publicKey) {
        return ByteUtil.stripSign(publicKey.getY());
    }

    /**
     * For an instance built from peer parameters, the key is parsed from publicKeyBytes on the
     * first call and cached in publicKey for later calls.
     */
    public DHPublicKey getPublicKey() {
        if (this.publicKey == null) {
            this.publicKey = this.parsePublicKey(this.publicKeyBytes);
        }

        return this.publicKey;
    }

    public DHPublicKey parsePublicKey(byte[] remotePubKey) {
        return createPublicKey(this.prime, this.generator, this.subgroupOrder, remotePubKey, this.jsafeProvider);
    }

    /**
     * Adds or replaces the entry for that size in groupsBySize only; the group is not added to
     * groupsByPrime, so a peer later sending the same (p, g) through the constructor gets no q
     * from the table.
     */
    public static void registerGroup(Integer size, X942DHParameterSpec spec) {
        groupsBySize.put(size, spec);
    }

    /**
     * The presence of q selects an X9.42 key spec over the plain one. The bytes are read as
     * unsigned: a single byte 0x80 becomes 128, not -128, and an empty array becomes zero, which
     * checkPublicKeyRange rejects when agree runs.
     */
    private static DHPublicKey createPublicKey(BigInteger p, BigInteger g, BigInteger q, byte[] remotePubKey, JsafeJCE jsafeProvider) {
        try {
            KeyFactory factory = KeyFactory.getInstance("DiffieHellman", jsafeProvider);
            KeySpec spec;
            if (q != null) {
                spec = new X942DHPublicKeySpec(new BigInteger(1, remotePubKey), p, g, q);
            } else {
                spec = new DHPublicKeySpec(new BigInteger(1, remotePubKey), p, g);
            }

            return (DHPublicKey) factory.generatePublic(spec);
        } catch (GeneralSecurityException e) {
            throw new EngineRuntimeException("Error generating DH public key", e);
        }
    }

    /**
     * Builds a peer public key in one of the named groups in groupsByEnum, with its q, throwing
     * "Unsupported DH group" for any other group.
     */
    public static DHPublicKey createPublicKeyForGroup(byte[] remotePubKey, NamedGroup group, JsafeJCE jsafeProvider) {
        X942DHParameterSpec params = groupsByEnum.get(group);
        if (params == null) {
            throw new EngineRuntimeException("Unsupported DH group");
        } else {
            return createPublicKey(params.getP(), params.getG(), params.getQ(), remotePubKey, jsafeProvider);
        }
    }

    /**
     * Returns null when (p, g) is not a registered group.
     */
    public static DHParameterSpec getParameterSpec(BigInteger p, BigInteger g) {
        return groupsByPrime.get(new GroupKey(p, g));
    }

    // Known groups, looked up by size, by (p, g) and by named group.
    // When the DHE key size is limited, larger sizes fall back to the 1024-bit group.
    static {
        BigInteger prime = new BigInteger("fca682ce8e12caba26efccf7110e526db078b05edecbcd1eb4a208f3ae1617ae01f35b91a47e6df63413c5e12ed0899bcd132acd50d99151bdc43ee737592e17", 16);
        BigInteger subgroup = new BigInteger("962eddcc369cba8ebb260ee6b6a126d9346e38c5", 16);
        BigInteger generator = new BigInteger("678471b27a9cf44ee91a49c5147db1a9aaf244f05a434d6486931d2d14271b9e35030b71fd73da179069b32e2935630e1c2062354d0da20a6c416e50be794ca4", 16);
        // l512 is registered by size 512, but getKeySize never returns less than 1024, so
        // generateKeyPairBySize cannot select it; it still matters for recognising received
        // parameters.
        X942DHParameterSpec l512 = new X942DHParameterSpec(prime, generator, subgroup);
        groupsBySize.put(512, l512);
        groupsByPrime.put(new GroupKey(prime, generator), l512);
        prime = new BigInteger("e9e642599d355f37c97ffd3567120b8e25c9cd43e927b3a9670fbec5d890141922d2c3b3ad2480093799869d1e846aab49fab0ad26d2ce6a22219d470bce7d777d4a21fbe9c270b57f607002f3cef8393694cf45ee3688c11a8c56ab127a3daf", 16);
        subgroup = new BigInteger("9cdbd84c9f1ac2f38d0f80f42ab952e7338bf511", 16);
        generator = new BigInteger("30470ad5a005fb14ce2d9dcd87e38bc7d1b1c5facbaecbe95f190aa7a31d23c4dbbcbe06174544401a5b2c020965d8c2bd2171d3668445771f74ba084d2029d83c1c158547f3a9f1a2715be23d51ae4d3e5a1f6a7064f316933a346d3f529252", 16);
        // l768 goes into the prime table only, so it is recognised for received parameters but
        // never chosen by size.
        X942DHParameterSpec l768 = new X942DHParameterSpec(prime, generator, subgroup);
        groupsByPrime.put(new GroupKey(prime, generator), l768);
        prime = new BigInteger("fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c7", 16);
        subgroup = new BigInteger("9760508f15230bccb292b982a2eb840bf0581cf5", 16);
        generator = new BigInteger("f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a", 16);
        // Like l768, this group is recognised by (p, g) only and is not the 1024 size entry.
        X942DHParameterSpec l1024 = new X942DHParameterSpec(prime, generator, subgroup);
        groupsByPrime.put(new GroupKey(prime, generator), l1024);
        prime = new BigInteger("b10b8f96a080e01dde92de5eae5d54ec52c99fbcfb06a3c69a6a9dca52d23b616073e28675a23d189838ef1e2ee652c013ecb4aea906112324975c3cd49b83bfaccbdd7d90c4bd7098488e9c219a73724effd6fae5644738faa31a4ff55bccc0a151af5f0dc8b4bd45bf37df365c1a65e68cfda76d4da708df1fb2bc2e4a4371", 16);
        subgroup = new BigInteger("f518aa8781a8df278aba4e7d64b7cb9d49462353", 16);
        generator = new BigInteger("a4d1cbd5c3fd34126765a442efb99905f8104dd258ac507fd6406cff14266d31266fea1e5c41564b777e690f5504f213160217b4b01b886a5e91547f9e2749f4d7fbd7d3b9a92ee1909d0d2263f80a76a6a24c087a091f531dbf0a0169b6a28ad662a4d18e73afa32d779d5918d08bc8858f4dcef97c2a24855e6eeb22b3b2e5", 16);
        // This spec is the 1024 size entry and also the fallback stored under 2048, 3072 and 4096
        // when the DHE key size is limited.
        X942DHParameterSpec spec = new X942DHParameterSpec(prime, generator, subgroup);
        groupsBySize.put(1024, spec);
        groupsByPrime.put(new GroupKey(prime, generator), spec);
        prime = new BigInteger("87a8e61db4b6663cffbbd19c651959998ceef608660dd0f25d2ceed4435e3b00e00df8f1d61957d4faf7df4561b2aa3016c3d91134096faa3bf4296d830e9a7c209e0c6497517abd5a8a9d306bcf67ed91f9e6725b4758c022e0b1ef4275bf7b6c5bfc11d45f9088b941f54eb1e59bb8bc39a0bf12307f5c4fdb70c581b23f76b63acae1caa6b7902d52526735488a0ef13c6d9a51bfa4ab3ad8347796524d8ef6a167b5a41825d967e144e5140564251ccacb83e6b486f6b3ca3f7971506026c0b857f689962856ded4010abd0be621c3a3960a54e710c375f26375d7014103a4b54330c198af126116d2276e11715f693877fad7ef09cadb094ae91e1a1597", 16);
        subgroup = new BigInteger("8cf83642a709a097b447997640129da299b1a47d1eb3750ba308b0fe64f5fbd3", 16);
        generator = new BigInteger("3fb32c9b73134d0b2e77506660edbd484ca7b18f21ef205407f4793a1a0ba12510dbc15077be463fff4fed4aac0bb555be3a6c1b0c6b47b1bc3773bf7e8c6f62901228f8c28cbb18a55ae31341000a650196f931c77a57f2ddf463e5e9ec144b777de62aaab8a8628ac376d282d6ed3864e67982428ebc831d14348f6f2f9193b5045af2767164e1dfc967c1fb3f2e55a4bd1bffe83b9c80d052b985d182ea0adb2a3b7313d3fe14c8484b1e052588b9b7d2bbd2df016199ecd06e1557cd0915b3353bbb64e0ec377fd028370df92b52c7891428cdc67eb6184b523d1db246c32f63078490f00ef8d647d148d47954515e2327cfef98c582664b4c0f6cc41659", 16);
        // Recognised by (p, g) only, never chosen by size.
        X942DHParameterSpec l2048 = new X942DHParameterSpec(prime, generator, subgroup);
        groupsByPrime.put(new GroupKey(prime, generator), l2048);
        prime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA237327FFFFFFFFFFFFFFFF", 16);
        subgroup = new BigInteger("7fffffffffffffffe487ed5110b4611a62633145c06e0e68948127044533e63a0105df531d89cd9128a5043cc71a026ef7ca8cd9e69d218d98158536f92f8a1ba7f09ab6b6a8e122f242dabb312f3f637a262174d31bf6b585ffae5b7a035bf6f71c35fdad44cfd2d74f9208be258ff324943328f6722d9ee1003e5c50b1df82cc6d241b0e2ae9cd348b1fd47e9267afc1b2ae91ee51d6cb0e3179ab1042a95dcf6a9483b84b4b36b3861aa7255e4c0278ba36046511b993ffffffffffffffff", 16);
        generator = new BigInteger("2", 16);
        // The rfc3526_* groups use generator 2 and are added only to groupsByPrime, so their q is
        // known for received parameters but generateKeyPairBySize never picks them.
        X942DHParameterSpec rfc3526_1536 = new X942DHParameterSpec(prime, generator, subgroup);
        groupsByPrime.put(new GroupKey(prime, generator), rfc3526_1536);
        prime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
        subgroup = new BigInteger("7fffffffffffffffe487ed5110b4611a62633145c06e0e68948127044533e63a0105df531d89cd9128a5043cc71a026ef7ca8cd9e69d218d98158536f92f8a1ba7f09ab6b6a8e122f242dabb312f3f637a262174d31bf6b585ffae5b7a035bf6f71c35fdad44cfd2d74f9208be258ff324943328f6722d9ee1003e5c50b1df82cc6d241b0e2ae9cd348b1fd47e9267afc1b2ae91ee51d6cb0e3179ab1042a95dcf6a9483b84b4b36b3861aa7255e4c0278ba3604650c10be19482f23171b671df1cf3b960c074301cd93c1d17603d147dae2aef837a62964ef15e5fb4aac0b8c1ccaa4be754ab5728ae9130c4c7d02880ab9472d455655347fffffffffffffff", 16);
        generator = new BigInteger("2", 16);
        X942DHParameterSpec rfc3526_2048 = new X942DHParameterSpec(prime, generator, subgroup);
        groupsByPrime.put(new GroupKey(prime, generator), rfc3526_2048);
        prime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
        subgroup = new BigInteger("7fffffffffffffffe487ed5110b4611a62633145c06e0e68948127044533e63a0105df531d89cd9128a5043cc71a026ef7ca8cd9e69d218d98158536f92f8a1ba7f09ab6b6a8e122f242dabb312f3f637a262174d31bf6b585ffae5b7a035bf6f71c35fdad44cfd2d74f9208be258ff324943328f6722d9ee1003e5c50b1df82cc6d241b0e2ae9cd348b1fd47e9267afc1b2ae91ee51d6cb0e3179ab1042a95dcf6a9483b84b4b36b3861aa7255e4c0278ba3604650c10be19482f23171b671df1cf3b960c074301cd93c1d17603d147dae2aef837a62964ef15e5fb4aac0b8c1ccaa4be754ab5728ae9130c4c7d02880ab9472d45556216d6998b8682283d19d42a90d5ef8e5d32767dc2822c6df785457538abae83063ed9cb87c2d370f263d5fad7466d8499eb8f464a702512b0cee771e9130d697735f897fd036cc504326c3b01399f643532290f958c0bbd90065df08babbd30aeb63b84c4605d6ca371047127d03a72d598a1edadfe707e884725c16890549d69657fffffffffffffff", 16);
        generator = new BigInteger("2", 16);
        X942DHParameterSpec rfc3526_3072 = new X942DHParameterSpec(prime, generator, subgroup);
        groupsByPrime.put(new GroupKey(prime, generator), rfc3526_3072);
        prime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF", 16);
        subgroup = new BigInteger("7fffffffffffffffe487ed5110b4611a62633145c06e0e68948127044533e63a0105df531d89cd9128a5043cc71a026ef7ca8cd9e69d218d98158536f92f8a1ba7f09ab6b6a8e122f242dabb312f3f637a262174d31bf6b585ffae5b7a035bf6f71c35fdad44cfd2d74f9208be258ff324943328f6722d9ee1003e5c50b1df82cc6d241b0e2ae9cd348b1fd47e9267afc1b2ae91ee51d6cb0e3179ab1042a95dcf6a9483b84b4b36b3861aa7255e4c0278ba3604650c10be19482f23171b671df1cf3b960c074301cd93c1d17603d147dae2aef837a62964ef15e5fb4aac0b8c1ccaa4be754ab5728ae9130c4c7d02880ab9472d45556216d6998b8682283d19d42a90d5ef8e5d32767dc2822c6df785457538abae83063ed9cb87c2d370f263d5fad7466d8499eb8f464a702512b0cee771e9130d697735f897fd036cc504326c3b01399f643532290f958c0bbd90065df08babbd30aeb63b84c4605d6ca371047127d03a72d598a1edadfe707e884725c16890549084008d391e0953c3f36bc438cd085edd2d934ce1938c357a711e0d4a341a5b0a85ed12c1f4e5156a26746ddde16d826f477c97477e0a0fdf6553143e2ca3a735e02eccd94b27d04861d1119dd0c328adf3f68fb094b867716bd7dc0deebb10b8240e68034893ead82d54c9da754c46c7eee0c37fdbee48536047a6fa1ae49a0318ccffffffffffffffff", 16);
        generator = new BigInteger("2", 16);
        X942DHParameterSpec rfc3526_4096 = new X942DHParameterSpec(prime, generator, subgroup);
        groupsByPrime.put(new GroupKey(prime, generator), rfc3526_4096);
        prime = new BigInteger("FFFFFFFFFFFFFFFFADF85458A2BB4A9AAFDC5620273D3CF1D8B9C583CE2D3695A9E13641146433FBCC939DCE249B3EF97D2FE363630C75D8F681B202AEC4617AD3DF1ED5D5FD65612433F51F5F066ED0856365553DED1AF3B557135E7F57C935984F0C70E0E68B77E2A689DAF3EFE8721DF158A136ADE73530ACCA4F483A797ABC0AB182B324FB61D108A94BB2C8E3FBB96ADAB760D7F4681D4F42A3DE394DF4AE56EDE76372BB190B07A7C8EE0A6D709E02FCE1CDF7E2ECC03404CD28342F619172FE9CE98583FF8E4F1232EEF28183C3FE3B1B4C6FAD733BB5FCBC2EC22005C58EF1837D1683B2C6F34A26C1B2EFFA886B423861285C97FFFFFFFFFFFFFFFF", 16);
        subgroup = new BigInteger("7fffffffffffffffd6fc2a2c515da54d57ee2b10139e9e78ec5ce2c1e7169b4ad4f09b208a3219fde649cee7124d9f7cbe97f1b1b1863aec7b40d901576230bd69ef8f6aeafeb2b09219fa8faf83376842b1b2aa9ef68d79daab89af3fabe49acc278638707345bbf15344ed79f7f4390ef8ac509b56f39a98566527a41d3cbd5e0558c159927db0e88454a5d96471fddcb56d5bb06bfa340ea7a151ef1ca6fa572b76f3b1b95d8c8583d3e4770536b84f017e70e6fbf176601a0266941a17b0c8b97f4e74c2c1ffc7278919777940c1e1ff1d8da637d6b99ddafe5e17611002e2c778c1be8b41d96379a51360d977fd4435a11c30942e4bffffffffffffffff", 16);
        generator = new BigInteger("2", 16);
        // Each ffdhe group goes into all three tables: by name in groupsByEnum, by (p, g) and,
        // unless the key size is limited, by size.
        X942DHParameterSpec ffdhe2048 = new X942DHParameterSpec(prime, generator, subgroup);
        // SecurityProperties.isDheKeySizeLimited is evaluated while the class initializes, so
        // changing that setting afterwards does not alter which spec the size tables hold.
        groupsBySize.put(2048, SecurityProperties.isDheKeySizeLimited() ? spec : ffdhe2048);
        groupsByPrime.put(new GroupKey(prime, generator), ffdhe2048);
        groupsByEnum.put(NamedGroup.FFDHE2048, ffdhe2048);
        prime = new BigInteger("FFFFFFFFFFFFFFFFADF85458A2BB4A9AAFDC5620273D3CF1D8B9C583CE2D3695A9E13641146433FBCC939DCE249B3EF97D2FE363630C75D8F681B202AEC4617AD3DF1ED5D5FD65612433F51F5F066ED0856365553DED1AF3B557135E7F57C935984F0C70E0E68B77E2A689DAF3EFE8721DF158A136ADE73530ACCA4F483A797ABC0AB182B324FB61D108A94BB2C8E3FBB96ADAB760D7F4681D4F42A3DE394DF4AE56EDE76372BB190B07A7C8EE0A6D709E02FCE1CDF7E2ECC03404CD28342F619172FE9CE98583FF8E4F1232EEF28183C3FE3B1B4C6FAD733BB5FCBC2EC22005C58EF1837D1683B2C6F34A26C1B2EFFA886B4238611FCFDCDE355B3B6519035BBC34F4DEF99C023861B46FC9D6E6C9077AD91D2691F7F7EE598CB0FAC186D91CAEFE130985139270B4130C93BC437944F4FD4452E2D74DD364F2E21E71F54BFF5CAE82AB9C9DF69EE86D2BC522363A0DABC521979B0DEADA1DBF9A42D5C4484E0ABCD06BFA53DDEF3C1B20EE3FD59D7C25E41D2B66C62E37FFFFFFFFFFFFFFFF", 16);
        subgroup = new BigInteger("7fffffffffffffffd6fc2a2c515da54d57ee2b10139e9e78ec5ce2c1e7169b4ad4f09b208a3219fde649cee7124d9f7cbe97f1b1b1863aec7b40d901576230bd69ef8f6aeafeb2b09219fa8faf83376842b1b2aa9ef68d79daab89af3fabe49acc278638707345bbf15344ed79f7f4390ef8ac509b56f39a98566527a41d3cbd5e0558c159927db0e88454a5d96471fddcb56d5bb06bfa340ea7a151ef1ca6fa572b76f3b1b95d8c8583d3e4770536b84f017e70e6fbf176601a0266941a17b0c8b97f4e74c2c1ffc7278919777940c1e1ff1d8da637d6b99ddafe5e17611002e2c778c1be8b41d96379a51360d977fd4435a11c308fe7ee6f1aad9db28c81adde1a7a6f7cce011c30da37e4eb736483bd6c8e9348fbfbf72cc6587d60c36c8e577f0984c289c9385a098649de21bca27a7ea229716ba6e9b279710f38faa5ffae574155ce4efb4f743695e2911b1d06d5e290cbcd86f56d0edfcd216ae22427055e6835fd29eef79e0d90771feacebe12f20e95b363171bffffffffffffffff", 16);
        generator = new BigInteger("2", 16);
        X942DHParameterSpec ffdhe3072 = new X942DHParameterSpec(prime, generator, subgroup);
        groupsBySize.put(3072, SecurityProperties.isDheKeySizeLimited() ? spec : ffdhe3072);
        groupsByPrime.put(new GroupKey(prime, generator), ffdhe3072);
        groupsByEnum.put(NamedGroup.FFDHE3072, ffdhe3072);
        prime = new BigInteger("FFFFFFFFFFFFFFFFADF85458A2BB4A9AAFDC5620273D3CF1D8B9C583CE2D3695A9E13641146433FBCC939DCE249B3EF97D2FE363630C75D8F681B202AEC4617AD3DF1ED5D5FD65612433F51F5F066ED0856365553DED1AF3B557135E7F57C935984F0C70E0E68B77E2A689DAF3EFE8721DF158A136ADE73530ACCA4F483A797ABC0AB182B324FB61D108A94BB2C8E3FBB96ADAB760D7F4681D4F42A3DE394DF4AE56EDE76372BB190B07A7C8EE0A6D709E02FCE1CDF7E2ECC03404CD28342F619172FE9CE98583FF8E4F1232EEF28183C3FE3B1B4C6FAD733BB5FCBC2EC22005C58EF1837D1683B2C6F34A26C1B2EFFA886B4238611FCFDCDE355B3B6519035BBC34F4DEF99C023861B46FC9D6E6C9077AD91D2691F7F7EE598CB0FAC186D91CAEFE130985139270B4130C93BC437944F4FD4452E2D74DD364F2E21E71F54BFF5CAE82AB9C9DF69EE86D2BC522363A0DABC521979B0DEADA1DBF9A42D5C4484E0ABCD06BFA53DDEF3C1B20EE3FD59D7C25E41D2B669E1EF16E6F52C3164DF4FB7930E9E4E58857B6AC7D5F42D69F6D187763CF1D5503400487F55BA57E31CC7A7135C886EFB4318AED6A1E012D9E6832A907600A918130C46DC778F971AD0038092999A333CB8B7A1A1DB93D7140003C2A4ECEA9F98D0ACC0A8291CDCEC97DCF8EC9B55A7F88A46B4DB5A851F44182E1C68A007E5E655F6AFFFFFFFFFFFFFFFF", 16);
        subgroup = new BigInteger("7fffffffffffffffd6fc2a2c515da54d57ee2b10139e9e78ec5ce2c1e7169b4ad4f09b208a3219fde649cee7124d9f7cbe97f1b1b1863aec7b40d901576230bd69ef8f6aeafeb2b09219fa8faf83376842b1b2aa9ef68d79daab89af3fabe49acc278638707345bbf15344ed79f7f4390ef8ac509b56f39a98566527a41d3cbd5e0558c159927db0e88454a5d96471fddcb56d5bb06bfa340ea7a151ef1ca6fa572b76f3b1b95d8c8583d3e4770536b84f017e70e6fbf176601a0266941a17b0c8b97f4e74c2c1ffc7278919777940c1e1ff1d8da637d6b99ddafe5e17611002e2c778c1be8b41d96379a51360d977fd4435a11c308fe7ee6f1aad9db28c81adde1a7a6f7cce011c30da37e4eb736483bd6c8e9348fbfbf72cc6587d60c36c8e577f0984c289c9385a098649de21bca27a7ea229716ba6e9b279710f38faa5ffae574155ce4efb4f743695e2911b1d06d5e290cbcd86f56d0edfcd216ae22427055e6835fd29eef79e0d90771feacebe12f20e95b34f0f78b737a9618b26fa7dbc9874f272c42bdb563eafa16b4fb68c3bb1e78eaa81a00243faadd2bf18e63d389ae44377da18c576b50f0096cf34195483b00548c0986236e3bc7cb8d6801c0494ccd199e5c5bd0d0edc9eb8a0001e15276754fcc68566054148e6e764bee7c764daad3fc45235a6dad428fa20c170e345003f2f32afb57fffffffffffffff", 16);
        generator = new BigInteger("2", 16);
        X942DHParameterSpec ffdhe4096 = new X942DHParameterSpec(prime, generator, subgroup);
        groupsBySize.put(4096, SecurityProperties.isDheKeySizeLimited() ? spec : ffdhe4096);
        groupsByPrime.put(new GroupKey(prime, generator), ffdhe4096);
        groupsByEnum.put(NamedGroup.FFDHE4096, ffdhe4096);
    }

    /**
     * Value key over (p, g) for groupsByPrime and KeyPairCache; both values must be non-null,
     * since hashCode and equals call methods on them.
     */
    static final class GroupKey {
        private final BigInteger prime;
        private final BigInteger generator;

        GroupKey(BigInteger p, BigInteger g) {
            this.prime = p;
            this.generator = g;
        }

        public int hashCode() {
            // Sums the two BigInteger hashes, which stays consistent with equals because equal
            // pairs have equal component hashes.
            return this.prime.hashCode() + this.generator.hashCode();
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else {
                // Requires the exact GroupKey class rather than instanceof, so no subclass
                // instance ever compares equal to a GroupKey.
                if (obj != null && obj.getClass() == GroupKey.class) {
                    GroupKey key = (GroupKey)obj;
                    // Compares by numeric value, so two separately parsed BigIntegers with the
                    // same value match a registered group.
                    return this.prime.equals(key.prime) && this.generator.equals(key.generator);
                }

                return false;
            }
        }
    }
}
