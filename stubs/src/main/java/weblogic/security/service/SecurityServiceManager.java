// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.security.service;

public final class SecurityServiceManager {
    private SecurityServiceManager() {
    }

    /** Every caller in this stand-in runs as the kernel, so the check always passes. */
    public static void checkKernelPermission() {
    }
}
