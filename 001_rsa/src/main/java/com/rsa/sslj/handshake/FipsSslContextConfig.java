package com.rsa.sslj.handshake;

import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.jsafe.crypto.JSAFE_InvalidUseException;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.FIPS140Role;
import com.rsa.jsse.SuiteBMode;

import java.security.InvalidParameterException;

/**
 * Immutable set of the JCE provider, FIPS 140 context, modes and provider name used to build an
 * SSL context. Instances come only from the static create methods.
 */
public final class FipsSslContextConfig {

    // The name of this provider
    public static final String PROVIDER_NAME = "RsaJsse";

    // The Provider of JsafeJCE
    public final JsafeJCE jceProvider;

    // The FIPS 140 Context
    public final FIPS140Context context;

    // The FIPS 140 Mode
    public final FIPS140Mode fipsMode;

    // Suite B mode settings
    public final SuiteBMode suiteBMode;

    // The name of this provider, with the FIPS 140 mode/role appended when requested
    public final String providerName;


    /**
     * Whether the Crypto-J library is available
     */
    public static final boolean CRYPTOJ_PRESENT = isCryptoJPresent();

    /**
     * Looks the class up by name, so the check works without the class at compile time.
     * Class.forName either returns a class or throws, so any lookup that does not throw yields
     * true.
     */
    private static boolean isCryptoJPresent() {
        try {
            Class<?> cryptoj = Class.forName("com.rsa.jsafe.crypto.CryptoJ");
            return cryptoj != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }


    // Private constructor, use one of the static creators.
    private FipsSslContextConfig(JsafeJCE jce, FIPS140Context context, FIPS140Mode fipsMode, SuiteBMode suiteBMode, String name) {
        this.jceProvider = jce;
        this.context = context;
        this.fipsMode =  fipsMode;
        this.suiteBMode = suiteBMode;
        this.providerName = name;
    }


    /**
     * Creates an instance of this configuration.  The FIPS 140 mode and role values are assigned from
     * the default FIPS context; uses non-suite b mode; and does not add FIPS 140 mode/role information
     * to the name of the provider.
     *
     * @return A configuration instance containing the required settings.
     */
    public static FipsSslContextConfig create() {
        // This is the only creator besides create(SuiteBMode) that works on a non-compliant back
        // end, because it keeps the plain provider name.
        return createInstance(getDefaultMode(), getDefaultRole(), SuiteBMode.NON_SUITEB_MODE, false);
    }


    /**
     * Creates an instance of this configuration.  The FIPS 140 role value is assigned from the default FIPS context;
     * the SuiteBMode is set to non-suite b mode; and the FIPS 140 mode/role information is added to the name of
     * the provider.
     *
     * @param fipsMode The FIPS mode value for the instance.
     * @return A configuration instance containing the required settings.
     */
    public static FipsSslContextConfig create(FIPS140Mode fipsMode) {
        // Passes true for the name suffix, so on a non-compliant back end this throws
        // AssertionError.
        return createInstance(fipsMode, getDefaultRole(), SuiteBMode.NON_SUITEB_MODE, true);
    }


    /**
     * Creates an instance of this configuration.  The FIPS 140 mode and role values are assigned from the default
     * FIPS context, and no FIPS 140 mode/role information is added to the name of the provider.
     *
     * @param suiteBMode The suite b mode value for the instance.
     * @return A configuration instance containing the required settings.
     */
    public static FipsSslContextConfig create(SuiteBMode suiteBMode) {
        return createInstance(getDefaultMode(), getDefaultRole(), suiteBMode, false);
    }


    /**
     * Creates an instance of this configuration.  The FIPS 140 role value is assigned from the default FIPS context,
     * and the FIPS 140 mode/role information is added to the name of the provider.
     *
     * @param fipsMode The FIPS 140 mode value for the instance.
     * @param suiteBMode The suite b mode value for the instance.
     * @return A configuration instance containing the required settings.
     */
    public static FipsSslContextConfig create(FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
        return createInstance(fipsMode, getDefaultRole(), suiteBMode, true);
    }


    /**
     * Creates a configuration instance that uses non-suite b mode.  Also, FIPS 140 mode/role information is added
     * to the name of the provider.
     *
     * @param fipsMode The FIPS 140 mode value for the instance.
     * @param role The FIPS 140 role value for the instance.
     * @return A configuration instance containing the required settings.
     */
    public static FipsSslContextConfig create(FIPS140Mode fipsMode, FIPS140Role role) {
        return createInstance(fipsMode, role, SuiteBMode.NON_SUITEB_MODE, true);
    }


    /**
     * Creates a configuration instance that adds FIPS 140 mode/role information to the name of the provider.
     * @param fipsMode The FIPS 140 mode value for the instance.
     * @param role The FIPS 140 role value for the instance.
     * @param suiteBMode The suite b mode value for the instance.
     * @return A configuration instance containing the required settings.
     */
    public static FipsSslContextConfig create(FIPS140Mode fipsMode, FIPS140Role role, SuiteBMode suiteBMode) {
        return createInstance(fipsMode, role, suiteBMode, true);
    }


    // Creates an instance for the parameters.  The provider name of the instance can have FIPS 140 mode/role
    // information applied, when requested.
    private static FipsSslContextConfig createInstance(FIPS140Mode fipsMode, FIPS140Role role, SuiteBMode suiteBMode, boolean includeFipsModeInfo) {

        // Cannot have null or invalid arguments
        if (suiteBMode == null) {
            // Only suiteBMode is null-checked. fipsMode and role are dereferenced only when the
            // back end is compliant or the name suffix is requested.
            throw new InvalidParameterException("SuiteBMode cannot be null");
        }

        // FIPS 140 mode/role payload is only supported for FIPS 140 compliant settings for the back-end library
        if (!FipsStatus.isFipsCompliant() && includeFipsModeInfo) {
            // Every creator that takes an explicit mode passes true here, so those creators can be
            // used only on a FIPS 140 compliant back end.
            throw new AssertionError("Implementation Error: non-default FIPS 140 Mode/Role types are only " +
                                         "available when using a FIPS140 compliant configuration.");
        }

        // context stays null on a non-compliant back end, so readers of the context field must
        // handle null.
        FIPS140Context context = null;
        JsafeJCE jce;
        if (!FipsStatus.isFipsCompliant()) {
            // Create "basic" version of JsafeJCE without a FIPS 140 configuration.
            jce = new JsafeJCE();
        } else {
            // fipsMode and role must be non-null here, since configureContext calls getValue on
            // both.
            context = configureContext(fipsMode, role);
            jce = new JsafeJCE(context);
        }

        // Add the FIPS140 mode/name information to the name of the Provider
        String providerName = PROVIDER_NAME;
        if (includeFipsModeInfo) {
            // For example, a mode named "M" and a role named "R" give "RsaJsse/M/R".
            providerName += "/" + fipsMode.getName() + "/" + role.getName();
        }

        return new FipsSslContextConfig(jce, context, fipsMode, suiteBMode, providerName);
    }


    // Returns a FIPS 140 context set to the specified mode/role.
    private static FIPS140Context configureContext(FIPS140Mode fipsMode, FIPS140Role role) {
        // The value returned by the setMode/setRole chain is the one the JsafeJCE is built with.
        // An invalid value becomes an AssertionError, which is an Error, so ordinary exception
        // handlers do not catch it.
        FIPS140Context context = FipsUtils.getFips140Context();
        try {
            return context.setMode(fipsMode.getValue()).setRole(role.getValue());
        } catch (JSAFE_InvalidUseException e) {
            throw new AssertionError("Implementation Error: FIPS140 Mode/Role types must ensure only " +
                                         "valid modes and roles are used.");
        }
    }


    /*
        These methods return the default values used when the certain creator methods are called.
     */


    public static FIPS140Role getDefaultRole() {
        // Fixed defaults are returned without reading the FIPS context when the back end is not
        // compliant.
        if (!FipsStatus.isFipsCompliant()) {
            return FIPS140Role.USER_ROLE;
        }

        return FIPS140Role.lookup(FipsUtils.getFips140Context().getRoleValue());
    }

    public static FIPS140Mode getDefaultMode() {
        if (!FipsStatus.isFipsCompliant()) {
            return FIPS140Mode.NON_FIPS140_MODE;
        }

        // The context's plain FIPS 140 mode value is swapped for the SSL FIPS mode value before
        // the lookup. Every other mode value passes through unchanged.
        int mode = FipsUtils.getFips140Context().getModeValue();
        if (mode == FipsUtils.fips140ModeValue) {
            mode = FipsUtils.fips140SslModeValue;
        }

        return FIPS140Mode.lookup(mode);
    }
}
