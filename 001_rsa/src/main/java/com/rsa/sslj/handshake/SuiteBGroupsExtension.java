/*
 * Builds the TLS 1.2 supported-groups list a client sends. The list is limited to Suite B curves
 * when Suite B mode is enforced, and otherwise taken from the enabled curves. Decoding reuses the
 * parent's parsing and then derives the curve list from the parsed groups.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.SuiteBChecks;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Supported-groups variant that keeps a NamedCurve list (curves) alongside the inherited
 * NamedGroup list. The constructors and setGroups fill both lists in the same order.
 */
public final class SuiteBGroupsExtension extends SupportedGroupsExtension {
    private final List<NamedCurve> curves = new ArrayList<>();
    /**
     * The preference order is secp384r1, then secp256r1.
     */
    private static final NamedCurve[] defaultGroups = new NamedCurve[]{NamedCurve.byId(NamedGroup.SECP384R1.getGroupId()), NamedCurve.byId(NamedGroup.SECP256R1.getGroupId())};
    /**
     * The 192-bit security level allows only secp384r1.
     */
    private static final NamedCurve[] suiteBGroups192 = new NamedCurve[]{NamedCurve.byId(NamedGroup.SECP384R1.getGroupId())};

    public SuiteBGroupsExtension() {
        // Starts empty and at TLS 1.2, so acceptMessage allows it in ClientHello.
        this.version = ProtocolVersion.TLS_1_2;
    }

    public List<NamedCurve> getCurves() {
        return this.curves;
    }

    public SuiteBGroupsExtension(SuiteBMode suiteBMode) {
        this();
        NamedCurve[] groups;
        // PREFERRED enforcement, or Suite B turned off, falls back to all enabled curves.
        // Otherwise level 192 gets one curve and any other level gets both.
        if (SuiteBChecks.isSuiteBEnabled(suiteBMode) && suiteBMode.getEnforcementLevel() != SuiteBMode.EnforcementLevel.PREFERRED) {
            groups = suiteBMode.getSecurityLevel() == SuiteBMode.SecurityLevel.LEVEL_192 ? suiteBGroups192 : defaultGroups;
        } else {
            groups = EnabledNamedCurves.getCurves();
        }
        for (NamedCurve curve : groups) {
            this.curves.add(curve);
            this.groups.add(NamedGroup.byGroupId(curve.getCurveId()));
        }
        // Encoding runs once both lists are filled, so the bytes follow curve order.
        this.encodeGroups();
    }

    @Override
    public void writeBuffer(ByteBuffer buffer) {
        this.rejectOnServer();
    }

    @Override
    public void decode(byte[] extensionBytes) {
        super.decode(extensionBytes);
        // curves is rebuilt from the parsed groups. Groups with no NamedCurve are skipped, so
        // curves can end up shorter than groups.
        this.curves.clear();
        for (NamedGroup group : this.groups) {
            NamedCurve namedCurve = NamedCurve.byId(group.getGroupId());
            if (namedCurve == null) continue;
            this.curves.add(namedCurve);
        }
    }

    @Override
    public boolean acceptMessage(HandshakeType handshakeType) {
        if (this.version == ProtocolVersion.TLS_1_2) {
            // Accepted only in ClientHello, and only in TLS 1.2.
            return handshakeType == HandshakeType.CLIENT_HELLO;
        }
        return false;
    }

    /**
     * Replaces both lists with the given curves in order and re-encodes, and an empty array gives
     * an empty group list.
     */
    public void setGroups(NamedCurve[] groupArray) {
        this.curves.clear();
        this.groups.clear();
        for (NamedCurve namedGroup : groupArray) {
            this.curves.add(namedGroup);
            this.groups.add(NamedGroup.byGroupId(namedGroup.getCurveId()));
        }
        this.encodeGroups();
    }
}
