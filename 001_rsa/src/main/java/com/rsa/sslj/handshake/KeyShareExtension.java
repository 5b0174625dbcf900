/*
 * Base for key share extensions that report their chosen named group.
 */
package com.rsa.sslj.handshake;

public abstract class KeyShareExtension extends KeyShareExtensionBase {

    public abstract NamedGroup getNamedGroup();

}
