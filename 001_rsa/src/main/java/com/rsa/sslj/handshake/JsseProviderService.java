/*
 * Provider service whose newInstance builds its implementation class through a public one-argument
 * constructor that takes FipsSslContextConfig, always passing the config captured at registration.
 * The constructor is looked up once, when the service is created, so a class without that
 * constructor fails then with an AssertionError and not on first use.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.JsseProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;

/**
 * A JsseProviderService is a subclass of Service that constructs JSSE
 * implementation classes with the context configuration of the provider.
 */
public final class JsseProviderService extends Provider.Service {
    private static final Class<?>[] CONSTRUCTOR_ARG_TYPES = new Class<?>[]{FipsSslContextConfig.class};

    private final Object[] constructorArgs;

    private final Class<?> implementationClass;

    private final Constructor<?> implementationConstructor;

    /**
     * Construct a JsseProviderService.
     * 
     * @param provider
     *            The provider.
     * @param registration
     *            The registration information from the algorithm table.
     * @param contextConfig
     *            The configuration passed to the implementation's constructor.
     */
    public JsseProviderService(JsseProvider provider,
            ServiceRegistration registration, FipsSslContextConfig contextConfig) {
        // The registration's aliases become the service's aliases, and no attributes are
        // registered.
        super(provider, registration.type, 
                registration.algorithm, registration.implementationClass.getName(), 
                Arrays.asList(registration.aliases), null);
        
        // One-element argument array shared by every newInstance call.
        this.constructorArgs = new Object[]{contextConfig};
        this.implementationClass = registration.implementationClass;
        this.implementationConstructor = lookupConstructor();
    }

    private Constructor<?> lookupConstructor() {
        try {
            return implementationClass.getConstructor(CONSTRUCTOR_ARG_TYPES);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(
                    "Implementation error, algorithms must support JSSEContext construction.");
        }
    }

    /**
     * The param argument is ignored. A SecurityException passes through unchanged, and an
     * exception thrown by the implementation's constructor is rethrown inside a SecurityException.
     * Any other reflection failure becomes a NoSuchAlgorithmException without a cause.
     */
    @Override
    public Object newInstance(Object param) throws NoSuchAlgorithmException {
        try {
            return implementationConstructor.newInstance(this.constructorArgs);
        } catch (SecurityException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw new SecurityException(e.getTargetException());
        } catch (Exception e) {
            throw new NoSuchAlgorithmException("Cannot construct "
                    + getClassName() + " for provider: " + getProvider().getName());
        }
    }
}
