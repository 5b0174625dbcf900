/*
 * Builds the JSSE provider object from a set of FIPS 140 and Suite B settings. Every public
 * constructor turns its arguments into a FipsSslContextConfig through the matching create overload
 * and hands it to the private constructor, so parameters left out take the config's defaults. That
 * constructor names the provider from the config and takes its version from VersionInfo. It then
 * registers one JsseProviderService for each ServiceRegistration the config yields.
 */
package com.rsa.jsse;

import com.rsa.jsse.engine.util.VersionInfo;
import com.rsa.sslj.handshake.FipsSslContextConfig;
import com.rsa.sslj.handshake.JsseProviderService;
import com.rsa.sslj.handshake.ServiceRegistration;

import java.security.Provider;

/**
 * The JSSE provider. It serves SSLContext, KeyManagerFactory and TrustManagerFactory
 * implementations that all use the FIPS 140 and Suite B settings given at construction.
 * Add it with {@code Security.addProvider} or pass it to the {@code getInstance} methods.
 */
public final class JsseProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a provider with the default FIPS 140 mode and role of the crypto library and without
     * Suite B.
     */
    public JsseProvider() {
        this(FipsSslContextConfig.create());
    }

    /**
     * Creates a provider in the given FIPS 140 mode, with the default role and without Suite B.
     * The mode and role are appended to the provider name.
     *
     * @param fipsMode the FIPS 140 mode.
     */
    public JsseProvider(FIPS140Mode fipsMode) {
        this(FipsSslContextConfig.create(fipsMode));
    }

    /**
     * Creates a provider in the given Suite B mode, with the default FIPS 140 mode and role.
     *
     * @param suiteBMode the Suite B mode.
     */
    public JsseProvider(SuiteBMode suiteBMode) {
        this(FipsSslContextConfig.create(suiteBMode));
    }

    /**
     * Creates a provider in the given FIPS 140 and Suite B modes, with the default role.
     *
     * @param fipsMode the FIPS 140 mode.
     * @param suiteBMode the Suite B mode.
     */
    public JsseProvider(FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
        this(FipsSslContextConfig.create(fipsMode, suiteBMode));
    }

    /**
     * Creates a provider in the given FIPS 140 mode and role, without Suite B.
     *
     * @param fipsMode the FIPS 140 mode.
     * @param role the FIPS 140 role.
     */
    public JsseProvider(FIPS140Mode fipsMode, FIPS140Role role) {
        this(FipsSslContextConfig.create(fipsMode, role));
    }

    /**
     * Creates a provider in the given FIPS 140 mode and role and Suite B mode.
     *
     * @param fipsMode the FIPS 140 mode.
     * @param role the FIPS 140 role.
     * @param suiteBMode the Suite B mode.
     */
    public JsseProvider(FIPS140Mode fipsMode, FIPS140Role role, SuiteBMode suiteBMode) {
        this(FipsSslContextConfig.create(fipsMode, role, suiteBMode));
    }

    private JsseProvider(FipsSslContextConfig config) {
        // The name is whatever the config holds in providerName; the version number is passed in
        // string form and the full version string as the info.
        super(config.providerName, String.valueOf(VersionInfo.versionNumber()), VersionInfo.fullVersionString());
        // All services are registered before the constructor returns, and each gets this provider
        // and the same config, so every service it serves shares one set of settings.
        for (ServiceRegistration registration : ServiceRegistration.getRegistrations(config)) {
            putService(new JsseProviderService(this, registration, config));
        }
    }
}
