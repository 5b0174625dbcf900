/*
 * Encodes, decodes and binds the pre_shared_key extension of a ClientHello. On the client, the
 * credentials constructor lays out identities with zero binders of final size, so the hello can be
 * encoded and truncated before the binders exist; computeBinders then fills them from the
 * truncated bytes and re-encodes. On the server, decode parses and checks the three lists, and
 * verifyBinder recomputes a binder to compare. The encoded bytes live in the data array of
 * ExtensionBase, and encode rebuilds them after every change.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * The ClientHello form of pre_shared_key, OfferedPsks (RFC 8446 section 4.2.11): identities, each
 * an identity&lt;1..2^16-1&gt; and a 4-byte obfuscated ticket age, then binders, each a
 * PskBinderEntry&lt;32..255&gt;. The three lists are index-aligned.
 */
public final class ClientPreSharedKeyExtension extends ExtensionBase {

    private static final byte[] EXT_BINDER_LABEL = TlsCodec.asciiBytes("ext binder");
    private static final byte[] FINISHED_LABEL = TlsCodec.asciiBytes("finished");
    private static final int AGE_LENGTH = 4;

    /**
     * Entry i of each list belongs to the same offered PSK, and decode replaces all three lists
     * together.
     */
    private List<byte[]> identities = new ArrayList<byte[]>();
    private List<byte[]> obfuscatedAges = new ArrayList<byte[]>();
    private List<byte[]> binders = new ArrayList<byte[]>();

    /**
     * Default constructor used to decode and parse the extension data.
     */
    public ClientPreSharedKeyExtension() {
        super(TlsExtensionType.PRE_SHARED_KEY);
        this.version = ProtocolVersion.TLS_1_3;
    }

    /**
     * Constructor used to offer the given external PSKs, each with an age of 0. The binders are
     * zero until computeBinders is called; their size is already final.
     */
    public ClientPreSharedKeyExtension(List<PskCredential> credentials) {
        this();
        for (PskCredential credential : credentials) {
            identities.add(credential.getIdentity());
            // External PSKs have no ticket, so their age is sent as four zero bytes.
            obfuscatedAges.add(new byte[AGE_LENGTH]);
            // The placeholder has the digest length of the PSK's hash, for example 32 bytes for
            // SHA-256, which is exactly the size of the binder computed later.
            binders.add(new byte[credential.getHash().getDigestLength()]);
        }
        encode();
    }

    public List<byte[]> getIdentities() {
        return identities;
    }

    public List<byte[]> getObfuscatedAges() {
        return obfuscatedAges;
    }

    public List<byte[]> getBinders() {
        return binders;
    }

    /**
     * Returns the encoded size of the binders list, its 2-byte length included. These are the
     * last bytes of a ClientHello that offers PSKs.
     */
    public int getBindersLength() {
        // Each binder adds a one-byte length plus its bytes; for example, two 32-byte binders give
        // 2 + 33 + 33 = 68.
        int length = 2;
        for (byte[] binder : binders) {
            length += 1 + binder.length;
        }
        return length;
    }

    /**
     * Computes the binder of each credential over the given (truncated) transcript bytes and
     * re-encodes the extension.
     */
    public void computeBinders(JsafeJCE jsafe, List<PskCredential> credentials, byte[] truncatedHello) {
        // The credentials must be in the order of the offered identities and no more numerous than
        // them, because binder i is replaced by index.
        for (int i = 0; i < credentials.size(); i++) {
            PskCredential credential = credentials.get(i);
            binders.set(i, computeBinder(jsafe, credential.getHash(), credential.getKey(), truncatedHello));
        }
        // The binder lengths stay the same, so the re-encoded extension keeps its size and any
        // length already written for the ClientHello stays correct.
        encode();
    }

    /**
     * Returns true if the binder matches the one computed from the PSK over the truncated
     * ClientHello (and any earlier transcript bytes). The comparison runs in constant time.
     */
    public boolean verifyBinder(JsafeJCE jsafe, byte[] binder, HashAlgorithm hash, byte[] psk,
            byte[] truncatedHello) {
        // The binder is recomputed from the server's copy of the PSK using the same steps as the
        // client, then compared.
        return ByteUtil.constantTimeEquals(computeBinder(jsafe, hash, psk, truncatedHello), binder);
    }

    /**
     * binder = HMAC(finished_key, Hash(truncatedHello)), where finished_key is expanded from the
     * "ext binder" secret of the early secret of the PSK (RFC 8446 sections 4.2.11.2 and 7.1).
     */
    private static byte[] computeBinder(JsafeJCE jsafe, HashAlgorithm hash, byte[] psk, byte[] truncatedHello) {
        try {
            // The early secret is derived from the PSK as the first step of the TLS 1.3 key
            // schedule.
            byte[] earlySecret = Tls13KeySchedule.hmac(hash, null, psk);
            // binder_key = Derive-Secret(early_secret, "ext binder", "").
            byte[] binderKey = Tls13KeySchedule.deriveSecretEmptyTranscript(hash, EXT_BINDER_LABEL, earlySecret);
            byte[] finishedKey = Tls13KeySchedule.hkdfExpandLabel(hash, FINISHED_LABEL, binderKey,
                    new byte[0], hash.getDigestLength());
            // The truncated hello is hashed before the HMAC, so a binder always has the digest
            // length of the hash.
            return Tls13KeySchedule.hmac(hash, finishedKey, Digest.hash(truncatedHello, hash, jsafe));
        } catch (GeneralSecurityException e) {
            // Crypto failures become an unchecked EngineRuntimeException, so callers of
            // computeBinders and verifyBinder handle no checked exception.
            throw new EngineRuntimeException("Unable to compute the PSK binder", e);
        }
    }

    private void encode() {
        int identitiesLength = 0;
        for (byte[] identity : identities) {
            // Each identity takes a 2-byte length, its bytes and a 4-byte age; for example, a
            // 10-byte identity takes 16 bytes.
            identitiesLength += 2 + identity.length + AGE_LENGTH;
        }
        // The body is the identities list with its 2-byte prefix followed by the binders list;
        // writeHeader returns the offset in data where the body starts.
        int pos = writeHeader(2 + identitiesLength + getBindersLength());
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.position(pos);
        TlsCodec.writeUint16(buffer, identitiesLength);
        for (int i = 0; i < identities.size(); i++) {
            TlsCodec.writeVector16(buffer, identities.get(i));
            buffer.put(obfuscatedAges.get(i));
        }
        // The binders length prefix does not count its own 2 bytes, hence the subtraction.
        TlsCodec.writeUint16(buffer, getBindersLength() - 2);
        for (byte[] binder : binders) {
            TlsCodec.writeVector8(buffer, binder);
        }
    }

    @Override
    public void decode(byte[] buf) {
        // The lists are created fresh, so decoding twice never appends to earlier content.
        identities = new ArrayList<byte[]>();
        obfuscatedAges = new ArrayList<byte[]>();
        binders = new ArrayList<byte[]>();
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        try {
            // end is an absolute position, because the length counts bytes after its own 2-byte
            // prefix; the binders list below is bounded the same way.
            int end = TlsCodec.readUint16(buffer) + buffer.position();
            while (buffer.position() < end) {
                identities.add(TlsCodec.readVector16(buffer));
                byte[] age = new byte[AGE_LENGTH];
                buffer.get(age);
                obfuscatedAges.add(age);
            }
            end = TlsCodec.readUint16(buffer) + buffer.position();
            while (buffer.position() < end) {
                binders.add(TlsCodec.readVector8(buffer));
            }
        } catch (BufferUnderflowException e) {
            throw new AlertException("Malformed pre_shared_key extension", e, AlertDescription.DECODE_ERROR);
        }
        // Bytes left after the binders list mean the outer length disagrees with the inner
        // lengths.
        if (buffer.hasRemaining()) {
            throw new AlertException("Malformed pre_shared_key extension", AlertDescription.DECODE_ERROR);
        }
        // Every identity needs its binder.
        if (identities.isEmpty() || identities.size() != binders.size()) {
            // An empty offer is also refused here, with illegal_parameter rather than
            // decode_error.
            throw new AlertException("pre_shared_key identities and binders do not match", AlertDescription.ILLEGAL_PARAMETER);
        }
    }

    @Override
    public boolean acceptMessage(HandshakeType messageType) {
        // The extension is accepted only in a ClientHello and never when the version is TLS 1.2;
        // both constructors set TLS 1.3.
        return version != ProtocolVersion.TLS_1_2 && messageType == HandshakeType.CLIENT_HELLO;
    }
}
