/*
 * Feeds ServerSelectCipherSuiteTask the signature schemes and named groups that
 * ProcessClientHelloTask chose. It fixes the server private key and signature scheme for the
 * credential. It also records whether the selected suite meets the Suite B level, which
 * selectKeyExchangeCurve reads later.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.SuiteBChecks;

import java.util.List;

public class SelectCipherSuiteTask extends ServerSelectCipherSuiteTask {

    SelectCipherSuiteTask(ClientHello clientHello) {
        super(clientHello);

    }

    @Override
    public String getName() {
        return "TLS 1.2 Server SelectCipherSuiteTask";
    }

    @Override
    protected List<SignatureScheme> getSignatureSchemes(HandshakeContext context) {
        return ((ClientHelloContext) context
                .getHandshakeListener()).getSignatureAlgorithms();
    }

    @Override
    protected void setCredentials(HandshakeContext context) {
        List<SignatureScheme> schemes = ((ClientHelloContext) context
                .getHandshakeListener()).getSignatureAlgorithms();
        // When the schemes are null, neither the private key nor the signature scheme is set here.
        if (schemes != null) {
            context.setPrivateKey(
                    context.getCredential().getPrivateKey());
            // The ServerKeyExchange is signed with the first of the client's schemes that fits
            // the credential's key.
            for (SignatureScheme scheme : schemes) {
                // Schemes are tried in the order negotiateParameters left them. For example, given
                // [ECDSA_SHA256, RSA…] and an EC credential, ECDSA_SHA256 is chosen. No match at
                // all is alert 47.
                if (scheme.matchesKeyAlgorithm(context.getCredential().getKeyAlgorithm())) {
                    context.setSignatureScheme(scheme);
                    return;
                }
            }
            throw new AlertException("Failed to negotiate credential and signature algorithm", AlertDescription.ILLEGAL_PARAMETER);
        }
    }

    @Override
    protected List<NamedCurve> getNamedGroups(HandshakeContext context) {
        return ((ClientHelloContext) context
                .getHandshakeListener()).getNamedGroups();
    }

    /**
     * The result becomes isSuiteBCompliant, which decides whether selectKeyExchangeCurve picks a
     * fixed Suite B curve.
     */
    @Override
    protected void onSelected(HandshakeContext context) {
        ((ClientHelloContext) context
                .getHandshakeListener()).setSuiteBCompliant(SuiteBChecks.meetsSuiteBLevel(
                        context.getSuiteBMode(), context.getCipherSuite()));
    }

}
