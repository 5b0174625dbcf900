/*
 * Specializes ServerSelectCipherSuiteTask for TLS 1.3. It supplies the signature schemes, named
 * groups and certificate authorities that the base selection chooses from, and picks the signature
 * scheme for the selected credential. The lists come from the ServerHandshakeState listener, or
 * from the ClientHello for authorities.
 */
package com.rsa.sslj.handshake;

import java.util.List;

import javax.security.auth.x500.X500Principal;

public class Tls13ServerSelectCipherSuiteTask extends ServerSelectCipherSuiteTask {

    Tls13ServerSelectCipherSuiteTask(ClientHello clientHello) {
        super(clientHello);
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server SelectCipherSuiteTask";
    }

    @Override
    protected List<SignatureScheme> getSignatureSchemes(HandshakeContext context) {
        ServerHandshakeState state = (ServerHandshakeState) context.getHandshakeListener();

        // A non-empty peer list takes priority. A null or empty peer list falls back to the
        // server's own list.
        if (state.getCertSignatureSchemes() != null && !state.getCertSignatureSchemes().isEmpty()) {
            return state.getCertSignatureSchemes();
        } else {
            return state.getSignatureSchemes();
        }
    }

    @Override
    protected void setCredentials(HandshakeContext context) {
        ServerHandshakeState state = (ServerHandshakeState) context.getHandshakeListener();
        // With no server list, no key exchange scheme is set.
        if (state.getSignatureSchemes() == null) {
            return;
        }

        // find the matching signature algorithm for the selected credentials key algorithm
        for(SignatureScheme scheme : state.getSignatureSchemes()) {
            if (scheme.matchesKeyAlgorithm(context.getCredential().getKeyAlgorithm())) {
                context.setSignatureScheme(scheme);
                return;
            }
        }
        // Reached when the list is non-null but no scheme fits, which includes an empty list.
        throw new AlertException("Failed to negotiate credential and signature algorithm", AlertDescription.ILLEGAL_PARAMETER);
    }

    @Override
    protected List<NamedCurve> getNamedGroups(HandshakeContext context) {
        // Returns the listener's curve list as it is, including null.
        return ((ServerHandshakeState) context.getHandshakeListener()).getNamedCurves();
    }

    @Override
    protected X500Principal[] getCertificateAuthorities(ClientHello clientHello) {
        CertificateAuthoritiesExtension certificateAuthorities =
                (CertificateAuthoritiesExtension) clientHello.loadExtension(TlsExtensionType.CERTIFICATE_AUTHORITIES.getCode());

        // A ClientHello without certificate_authorities yields an empty array, never null.
        if (certificateAuthorities != null) {
            return certificateAuthorities.getAuthorities().toArray(
                    new X500Principal[certificateAuthorities.getAuthorities().size()]);
        } else {
            // nothing to return
            return new X500Principal[0];
        }
    }
}
