/*
 * Encodes a list of PSK exchange modes as a one-byte-counted list and decodes received lists into
 * unique known modes. The constructor writes the whole extension, header included, directly into
 * data and records the modes. decode then replaces the recorded modes.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.PSKExchangeModes;
import com.rsa.jsse.engine.util.ByteUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PskKeyExchangeModesExtension extends ExtensionBase {
    /**
     * A final list that decode clears and refills rather than replaces.
     */
    private final List<PSKExchangeModes> modes = new ArrayList();

    /**
     * Uses the default mode set.
     */
    public PskKeyExchangeModesExtension() {
        this(PSKExchangeModes.getDefaultPSKExchangeMode());
    }

    public PskKeyExchangeModesExtension(PSKExchangeModes[] supportedModes) {
        super(TlsExtensionType.PSK_KEY_EXCHANGE_MODES);
        this.version = ProtocolVersion.TLS_1_3;
        if (supportedModes == null || supportedModes.length == 0) {
            throw new IllegalArgumentException("supported modes cannot be null or empty");
        }
        int numModes = supportedModes.length;
        int encLen = numModes + 1;
        // Two modes give encLen 3 (the count byte plus the modes) and extLen 7 (4 header bytes
        // plus the body).
        int extLen = numModes + 5;
        if (encLen > 65537) {
            throw new IllegalArgumentException("supported modes array too big");
        }
        this.data = new byte[extLen];
        // The header is a zero byte, the low byte of the extension type code, then encLen in two
        // bytes big-endian.
        this.data[0] = 0;
        this.data[1] = (byte) this.getExtensionType().getCode();
        this.data[2] = (byte) (encLen >> 8);
        this.data[3] = (byte) (encLen & 0xFF);
        this.data[4] = (byte) (numModes & 0xFF);
        int offset = 5;
        for (int i = 0; i < numModes; ++i) {
            int modeEncoding = supportedModes[i].getValue();
            // Only the low byte of each mode value is written.
            this.data[offset++] = (byte) (modeEncoding & 0xFF);
        }
        Collections.addAll(this.modes, supportedModes);
    }

    public List<PSKExchangeModes> getModes() {
        return this.modes;
    }

    @Override
    public void writeBuffer(ByteBuffer byteBuffer) {
        this.rejectOnServer();
    }

    @Override
    public void decode(byte[] bytes) {
        int supModesLength = ByteUtil.toInt(bytes, 0, 1);
        // The leading count must equal the number of bytes after it: {2, 0, 1} passes, while {3,
        // 0, 1} is a DECODE_ERROR.
        if (supModesLength != bytes.length - 1) {
            throw new AlertException(AlertDescription.DECODE_ERROR);
        }
        this.modes.clear();
        for (int i = 1; i < bytes.length;) {
            int modeEncoding = bytes[i++] & 0xFF;
            PSKExchangeModes mode = PSKExchangeModes.getMode(modeEncoding);
            // Unknown values and repeats are dropped, so the list keeps first-seen order without
            // duplicates, and a list of only unknown values decodes to empty.
            if (mode == null || this.modes.contains(mode)) continue;
            this.modes.add(mode);
        }
    }

    @Override
    public boolean acceptMessage(HandshakeType handshakeType) {
        if (this.version == ProtocolVersion.TLS_1_2) {
            return false;
        }
        // Accepted only in ClientHello, and never in TLS 1.2.
        return handshakeType == HandshakeType.CLIENT_HELLO;
    }
}
