package com.rsa.sslj.handshake;

import java.util.ArrayList;

/**
 * A server_name extension holding one host name, encoded at construction.
 */
public final class ServerNameExtension2 extends ServerNameExtension {

    public ServerNameExtension2(String host) {
        serverNames = new ArrayList<SniServerName>();
        serverNames.add(new SniServerName(host));
        encode();
    }
}
