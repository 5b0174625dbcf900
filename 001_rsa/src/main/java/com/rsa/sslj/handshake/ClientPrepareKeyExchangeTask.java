/*
 * Runs on the client before a TLS 1.3 ClientHello is encoded. It picks the key share groups from
 * the client key share configuration and generates one key pair per group. Each pair is stored in
 * the Tls13ClientHandshakeState by group, and the public keys are added to the context entries as
 * a key_share extension.
 */
package com.rsa.sslj.handshake;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates the client's ephemeral key pairs for the configured key share groups and adds the
 * key_share extension for the ClientHello.
 */
public class ClientPrepareKeyExchangeTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 Client PrepareKeyExchangeTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        // The handshake listener must be a Tls13ClientHandshakeState; any other type makes this
        // cast fail with ClassCastException.
        Tls13ClientHandshakeState c = (Tls13ClientHandshakeState) context.getHandshakeListener();
        KeyShareGroupConfig config = SecurityProperties.getClientKeyShares();
        NamedGroup[] groups;
        // "none" sends an empty list and leaves the group to a HelloRetryRequest; without any
        // setting only the default group is shared.
        if (config.isNone()) {
            groups = new NamedGroup[0];
        } else if (config.isAll()) {
            groups = EnabledNamedGroups.getGroups();
        } else if (config.hasGroups()) {
            groups = config.getGroups();
        } else {
            groups = new NamedGroup[] { EnabledNamedGroups.getDefaultGroup() };
        }

        List<KeyShareEntry> shares = new ArrayList<KeyShareEntry>();
        for (NamedGroup group : groups) {
            KeyPair kp = KeyExchangeUtil.generateKeyPair(group, context.getPremasterSecret(), sslContext);
            // The whole key pair is kept under its group, while only the public key goes into the
            // share sent on the wire.
            c.addEphemeralKey(group, kp);
            shares.add(new KeyShareEntry(group, kp.getPublic()));
        }
        // With the "none" setting the extension is still added, but it holds an empty list of
        // shares.
        context.addEntry(new KeyShareClientHelloExtension(shares));
    }
}
