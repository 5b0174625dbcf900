/*
 * One entry of the provider's service table and the code that builds that table. getRegistrations
 * fixes the SSLContext, key manager factory and trust manager factory classes. It picks the trust
 * manager factory class from the Suite B mode in the configuration.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.SuiteBChecks;

/**
 * One service of the provider: the JCA type, the algorithm name and its aliases, and the class
 * that implements it. The class must have a public constructor taking a FipsSslContextConfig.
 */
public final class ServiceRegistration {

    /**
     * The JCA service type, such as SSLContext.
     */
    public final String type;

    public final String algorithm;

    public final Class<?> implementationClass;

    /**
     * The varargs array is kept as given, and it is empty when no aliases are passed.
     */
    public final String[] aliases;

    public ServiceRegistration(String type, String algorithm, Class<?> implementationClass, String... aliases) {
        this.type = type;
        this.algorithm = algorithm;
        this.implementationClass = implementationClass;
        this.aliases = aliases;
    }

    /**
     * Returns the services a provider with the given configuration registers. The trust manager
     * factory is the one the mode uses by default (see SSLContextImpl.createTrustManagers).
     *
     * @param config the configuration of the provider.
     * @return the registrations.
     */
    public static ServiceRegistration[] getRegistrations(FipsSslContextConfig config) {
        Class<?> trustManagerFactory;
        // Without Suite B the CertPath factory is used. Strict Suite B gets its own factory, and
        // any other Suite B level gets the PKIX one.
        if (!SuiteBChecks.isSuiteBEnabled(config.suiteBMode)) {
            trustManagerFactory = CertPathTrustManagerFactory.class;
        } else if (config.suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
            trustManagerFactory = StrictSuiteBTrustManagerFactory.class;
        } else {
            trustManagerFactory = PkixTrustManagerFactory.class;
        }
        // Every SSLContext name maps to SSLContextImpl except Default, which has its own class.
        // The PKIX trust manager factory is also reachable as X509 and SunX509.
        return new ServiceRegistration[]{
            new ServiceRegistration("SSLContext", "TLS", SSLContextImpl.class),
            new ServiceRegistration("SSLContext", "TLSv1.2", SSLContextImpl.class),
            new ServiceRegistration("SSLContext", "TLSv1.3", SSLContextImpl.class),
            new ServiceRegistration("SSLContext", "Default", DefaultSSLContextSpi.class),
            new ServiceRegistration("KeyManagerFactory", "SunX509", RsaKeyManagerFactory.class, "X509", "PKIX"),
            new ServiceRegistration("TrustManagerFactory", "PKIX", trustManagerFactory, "X509", "SunX509"),
        };
    }
}
