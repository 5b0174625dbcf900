package com.rsa.jsse.engine.util;

import com.rsa.jsafe.crypto.PolicyChecker;

/**
 * Detects information about the runtime environment like Java version and Android.
 */
public final class RuntimeEnvironment {

    private RuntimeEnvironment() {}

    /**
     * Computed once at class initialisation from whether the Android Activity class can be loaded.
     */
    private static final boolean onAndroid = isAndroidPresent();

    private static boolean isAndroidPresent() {
        try {
            Class.forName("android.app.Activity");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean isUnlimitedPolicyLevel() {
        return PolicyChecker.getJurisdictionPolicyLevel() == PolicyChecker.JurisdictionPolicyLevel.UNLIMITED;
    }

    /**
     * Zero means not yet computed; the first call to isSpecVersionAtLeast fills it and later calls
     * reuse it.
     */
    private static float specVersion;
    /**
     * Parses the Java specification version as a float.
     * If the version cannot be identified, this method assumes 1.1.
     * On android, this method assumes Java 1.6.
     */
    private static boolean isSpecVersionAtLeast(float value) {
        if (specVersion == 0) {
            if (onAndroid) {
                specVersion = 1.6f;
            } else {
                String jreVersionString = System.getProperty("java.specification.version");
                if (jreVersionString == null) {
                    specVersion = 1.1f;
                } else {
                    try {
                        // Both version schemes parse: "1.8" gives 1.8 and "9" gives 9.0, so a 1.9
                        // threshold accepts 9 and later while rejecting 1.8.
                        specVersion = Float.parseFloat(jreVersionString);
                    } catch (NumberFormatException e) {
                        // oh well, we tried
                        specVersion = 1.1f;
                    }
                }
            }
        }
        return specVersion >= value;
    }

    /**
     * Whether we are running on at least Java 1.6 (1.6, 1.7, etc), or on Android.
     *
     * @return Whether the runtime environment is at least Java 1.6 (1.6, 1.7, etc)
     */
    public static boolean isAtLeastJava6() {
        // Android always passes, since its version is taken as 1.6.
        return isSpecVersionAtLeast(1.6f);
    }

    /**
     * Whether we are running on at least Java 9 (9, 10, etc).
     *
     * @return Whether the runtime environment is at least Java 9 (9, 10, etc)
     */
    public static boolean isAtLeastJava9() { return isSpecVersionAtLeast(1.9f); }

    /**
     * @return true if running on Android; false otherwise
     */
    public static boolean isOnAndroid() {
        return onAndroid;
    }

    private static boolean unlimitedPolicy;
    private static boolean unlimitedChecked;
    /**
     * Whether the JCE jurisdiction policy level is unlimited. The result is computed once and cached.
     */
    public static boolean hasUnlimitedPolicy() {
        // Only the first result is kept; a policy change afterwards is not seen.
        if (!unlimitedChecked) {
            unlimitedPolicy = isUnlimitedPolicyLevel();
            unlimitedChecked = true;
        }
        return unlimitedPolicy;
    }

}
