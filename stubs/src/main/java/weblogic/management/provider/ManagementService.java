// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.management.provider;

import weblogic.security.acl.internal.AuthenticatedSubject;

public final class ManagementService {
    private static volatile RuntimeAccess runtimeAccess;

    private ManagementService() {
    }

    public static RuntimeAccess getRuntimeAccess(AuthenticatedSubject subject) {
        if (runtimeAccess == null) {
            throw new IllegalStateException("no runtime access: the host has not booted");
        }
        return runtimeAccess;
    }

    /** Host side. */
    public static void setRuntimeAccess(RuntimeAccess access) {
        runtimeAccess = access;
    }
}
