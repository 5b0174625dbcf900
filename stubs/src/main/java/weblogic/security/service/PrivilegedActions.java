// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.security.service;

import java.security.PrivilegedAction;

import weblogic.security.acl.internal.AuthenticatedSubject;

public final class PrivilegedActions {
    private static final AuthenticatedSubject kernelIdentity = new AuthenticatedSubject();

    private PrivilegedActions() {
    }

    public static PrivilegedAction<AuthenticatedSubject> getKernelIdentityAction() {
        return () -> kernelIdentity;
    }
}
