/*
 * Chooses the server's cipher suite and credentials from the suites both sides enable for the
 * negotiated version. The certificate key manager is asked first, and the PSK key manager only if
 * no suite was set. Subclasses supply signature schemes, groups and credential setup, and can
 * react through onSelected or advertise CAs through getCertificateAuthorities.
 */
package com.rsa.sslj.handshake;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public abstract class ServerSelectCipherSuiteTask extends HandshakeAdapter {
    private final ClientHello clientHello;

    protected ServerSelectCipherSuiteTask(ClientHello clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "Server SelectCipherSuiteTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        ArrayList<ProtocolVersion> protocolVersions = new ArrayList<ProtocolVersion>();
        protocolVersions.add(context.getNegotiatedVersion());
        // Only suites defined for the negotiated version are considered.
        List<CipherSuite> versionSuites = CipherSuite.suitesForVersions(protocolVersions);
        List<CipherSuite> clientSupportedSuites = CipherSuite.intersect(context.getCipherSuites(), versionSuites);
        // True when client authentication is needed or wanted, and passed straight to the key
        // manager.
        boolean extendedMasterSecret = context.isNeedClientAuth() || context.isWantClientAuth();
        List<CipherSuite> shared = CipherSuite.intersect(this.clientHello.getCipherSuites(), clientSupportedSuites);
        // No overlap between the client's list and the locally enabled suites for this version is
        // an ILLEGAL_PARAMETER alert.
        if (shared.isEmpty()) {
            throw new AlertException("No shared cipher suites", AlertDescription.ILLEGAL_PARAMETER);
        }
        CertAliasKeyManager keyManager = (CertAliasKeyManager) sslContext.getKeyManager();
        if (keyManager != null) {
            // The key manager's choice is not returned, so the checks below read the cipher suite
            // and credential from the context.
            keyManager.selectCredentials(context, shared, this.getSignatureSchemes(context), this.getNamedGroups(context), context.getMatchedServerName(), context.getNegotiatedVersion(), extendedMasterSecret, context.getSuiteBMode(), this.getCertificateAuthorities(this.clientHello));
        }
        // PSK selection runs only when certificate-based selection left no suite set.
        if (context.getCipherSuite() == null && sslContext.getPskKeyManager() != null) {
            sslContext.getPskKeyManager().selectCredentials(context, shared, this.clientHello);
        }
        if (context.getCipherSuite() == null) {
            throw new AlertException("No credentials available for the shared cipher suites", AlertDescription.ILLEGAL_PARAMETER);
        }
        // A non-null getCredential overrides the suite the key manager chose, and
        // setCredentials then runs.
        if (context.getCredential() != null) {
            context.setCipherSuite(context.getCredential().getCipherSuite());
            this.setCredentials(context);
        }
        // onSelected runs after any credential-based override, whether or not a credential was
        // set.
        this.onSelected(context);
    }

    protected abstract List<SignatureScheme> getSignatureSchemes(HandshakeContext context);

    protected abstract void setCredentials(HandshakeContext context);

    protected abstract List<NamedCurve> getNamedGroups(HandshakeContext context);

    protected void onSelected(HandshakeContext context) {
    }

    /**
     * By default no CAs are passed to the key manager, and subclasses can derive them from the
     * hello.
     */
    protected X500Principal[] getCertificateAuthorities(ClientHello clientHello) {
        return new X500Principal[0];
    }
}
