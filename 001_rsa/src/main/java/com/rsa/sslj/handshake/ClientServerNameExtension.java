/*
 * Each constructor fills the inherited serverNames list and calls encode, so the extension's bytes
 * exist as soon as it is built.
 */
package com.rsa.sslj.handshake;

import java.util.ArrayList;
import java.util.List;

/**
 * A server_name extension holding one host name, or the given server names, encoded at
 * construction.
 */
public final class ClientServerNameExtension extends ServerNameExtension {

    public ClientServerNameExtension(String host) {
        serverNames = new ArrayList<SniServerName>();
        serverNames.add(new SniServerName(host));
        encode();
    }

    public ClientServerNameExtension(List<SniServerName> names) {
        // Copied, so changing the caller's list afterwards does not change the names held here.
        serverNames = new ArrayList<SniServerName>(names);
        encode();
    }
}
