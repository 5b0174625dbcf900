/*
 * Holds the package-private version and build constants that VersionInfo exposes through public
 * getters.
 */
package com.rsa.jsse.engine.util;

public final class VersionConstants {

   private VersionConstants() { }

   static final String VERSION_STRING = "7.1.1.0.1";
   static final double VERSION_NUMBER = 7.1101;
   static final String BUILD_DATE = "20230522";
   static final String BUILD_TIME = "0934";

}
