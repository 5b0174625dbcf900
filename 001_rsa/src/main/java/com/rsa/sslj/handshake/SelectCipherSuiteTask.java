package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.SuiteBChecks;

import java.util.List;

/**
 * Supplies the base selection with the signature algorithms and named groups set by
 * negotiateParameters, so it must run after that method.
 */
public class SelectCipherSuiteTask extends ServerSelectCipherSuiteTask {

    SelectCipherSuiteTask(ClientHello config) {
        super(config);

    }

    @Override
    public String getName() {
        return "TLS 1.2 Server SelectCipherSuiteTask";
    }

    @Override
    protected List<SignatureScheme> getCredentials(HandshakeContext context) {
        return ((ClientHelloContext) context
                .getHandshakeListener()).getSignatureAlgorithms();
    }

    @Override
    protected void setCredentials(HandshakeContext context) {
        // The configured private key is taken only when signature algorithms were set.
        if (((ClientHelloContext) context
                .getHandshakeListener()).getSignatureAlgorithms() != null) {
            context.setPrivateKey(
                    context.getProtocolVersion().getPrivateKey());
        }
    }

    @Override
    protected List<NamedCurve> getCipherSuites(HandshakeContext context) {
        return ((ClientHelloContext) context
                .getHandshakeListener()).getNamedGroups();
    }

    /**
     * The compliance flag stored here is read by selectKeyExchangeCurve.
     */
    @Override
    protected void onSelected(HandshakeContext context) {
        ((ClientHelloContext) context
                .getHandshakeListener()).setSuiteBCompliant(SuiteBChecks.meetsSuiteBLevel(
                        context.getSuiteBMode(), context.getCipherSuite()));
    }

}
