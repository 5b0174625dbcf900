/*
 * Exposes the version and build constants through public static getters; fullVersionString joins a
 * fixed product prefix, the version string and the build stamp with single spaces.
 */
package com.rsa.jsse.engine.util;

public final class VersionInfo {

    private VersionInfo() { }

    public static double versionNumber() {
        return VersionConstants.VERSION_NUMBER;
    }

    public static String versionString() {
        return VersionConstants.VERSION_STRING;
    }

    public static String fullVersionString() {
        return "SSL-J " + versionString() + " " + buildStamp();
    }

    /**
     * A literal of its own, not built from BUILD_DATE and BUILD_TIME.
     */
    private static final String BUILD_STAMP = "20230522 0934";
    public static String buildStamp() {
        return BUILD_STAMP;
    }
    public static String buildDate() {
        return VersionConstants.BUILD_DATE;
    }
    public static String buildTime() {
        return VersionConstants.BUILD_TIME;
    }

}
