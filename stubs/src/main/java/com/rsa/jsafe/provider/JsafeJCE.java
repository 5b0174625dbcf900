// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.provider;

import com.rsa.jsafe.crypto.FIPS140Context;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.function.Supplier;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The crypto provider 001_rsa passes to every getInstance call. It is never added to
 * java.security.Security. Names it implements itself are registered here; every other name is
 * looked up in the JDK providers (SunJCE, SunEC, SunRsaSign, SUN, aliases included) and that
 * provider's implementation is handed out as is. AES/CCM comes from a private Bouncy Castle
 * provider object. The FIPS 140 context is taken but changes nothing: the JDK's checks apply.
 */
public final class JsafeJCE extends Provider {
    private static final long serialVersionUID = 1L;
    private static final String[] JDK_PROVIDERS = {"SunJCE", "SunEC", "SunRsaSign", "SUN"};
    private static final String[] ATTRIBUTES = {"SupportedModes", "SupportedPaddings",
        "SupportedKeyFormats", "SupportedKeyClasses", "KeySize", "ImplementedIn"};

    public JsafeJCE() {
        this(null);
    }

    public JsafeJCE(FIPS140Context context) {
        super("JsafeJCE", "6.3", "Crypto provider stand-in over the JDK providers");
        own("Cipher", "AES/GCM/NoPadding", () -> new HandOnCipher(this, jdkCipher("AES/GCM/NoPadding"), true));
        own("Cipher", "AES/CCM/NoPadding", () -> new HandOnCipher(this, bcCipher("AES/CCM/NoPadding"), true));
        own("Cipher", "RSA", () -> new HandOnCipher(this, jdkCipher("RSA/ECB/PKCS1Padding"), false));
        own("SecretKeyFactory", "HKDFwithSHA256", () -> new HkdfKeyFactory("SHA256"));
        own("SecretKeyFactory", "HKDFwithSHA384", () -> new HkdfKeyFactory("SHA384"));
        own("Signature", "SHA256withRSAPSS", () -> Signatures.rsaPss("SHA-256", 32));
        own("Signature", "SHA384withRSAPSS", () -> Signatures.rsaPss("SHA-384", 48));
        own("Signature", "SHA512withRSAPSS", () -> Signatures.rsaPss("SHA-512", 64));
        own("Signature", "SHA1withDSAandPKCS11", Signatures::dsaAnyProvider);
        own("CertPathValidator", "PKIX", () -> new CertPathValidators(CertPathValidators.PKIX));
        own("CertPathValidator", "PKIX-SuiteB", () -> new CertPathValidators(CertPathValidators.SUITE_B));
        own("CertPathValidator", "PKIX-SuiteBTLS", () -> new CertPathValidators(CertPathValidators.SUITE_B_TLS));
        own("CertPathValidator", "X.509V1", () -> new CertPathValidators(CertPathValidators.X509_V1));
        Service drbg = Security.getProvider("SUN").getService("SecureRandom", "DRBG");
        putService(new Service(this, "SecureRandom", "DefaultRandom", drbg.getClassName(), null, null) {
            @Override
            public Object newInstance(Object param) throws NoSuchAlgorithmException {
                return drbg.newInstance(param);
            }
        });
    }

    /** Extra seed bytes from the clock, the thread and the heap; a supplement only. */
    public static byte[] getWeakEntropy() {
        return ByteBuffer.allocate(36)
            .putLong(System.nanoTime())
            .putLong(System.currentTimeMillis())
            .putLong(Thread.currentThread().getId())
            .putLong(Runtime.getRuntime().freeMemory())
            .putInt(System.identityHashCode(new Object()))
            .array();
    }

    public static SecureRandom getSeeder() {
        try {
            return SecureRandom.getInstance("NativePRNGNonBlocking");
        } catch (NoSuchAlgorithmException e) {
            return new SecureRandom();
        }
    }

    @Override
    public Service getService(String type, String algorithm) {
        Service own = super.getService(type, algorithm);
        if (own != null) {
            return own;
        }
        for (String name : JDK_PROVIDERS) {
            Provider p = Security.getProvider(name);
            Service s = p == null ? null : p.getService(type, algorithm);
            if (s != null) {
                return new HandOn(this, s);
            }
        }
        return null;
    }

    private void own(String type, String algorithm, Supplier<Object> impl) {
        putService(new Service(this, type, algorithm, impl.getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object param) throws NoSuchAlgorithmException {
                try {
                    return impl.get();
                } catch (IllegalStateException e) {
                    throw new NoSuchAlgorithmException(algorithm, e.getCause());
                }
            }
        });
    }

    static Cipher jdkCipher(String transformation) {
        try {
            return Cipher.getInstance(transformation, Security.getProvider("SunJCE"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher bcCipher(String transformation) {
        try {
            return Cipher.getInstance(transformation, BouncyCastle.PROVIDER);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class BouncyCastle {
        static final Provider PROVIDER = new BouncyCastleProvider();
    }

    /** A JDK service reported as this provider's; its implementation is handed out as is. */
    private static final class HandOn extends Service {
        private final Service jdk;

        HandOn(Provider provider, Service jdk) {
            super(provider, jdk.getType(), jdk.getAlgorithm(), jdk.getClassName(), null, attributes(jdk));
            this.jdk = jdk;
        }

        private static java.util.Map<String, String> attributes(Service jdk) {
            java.util.Map<String, String> map = new java.util.HashMap<>();
            for (String name : ATTRIBUTES) {
                if (jdk.getAttribute(name) != null) {
                    map.put(name, jdk.getAttribute(name));
                }
            }
            return map;
        }

        @Override
        public Object newInstance(Object param) throws NoSuchAlgorithmException {
            return jdk.newInstance(param);
        }

        @Override
        public boolean supportsParameter(Object param) {
            return jdk.supportsParameter(param);
        }
    }
}
