/*
 * Sends the configured client certificate chain in a Certificate message, only when the server
 * asked for one; without a request, nothing is sent or stored.
 */
package com.rsa.sslj.handshake;

public class SendClientCertificatesTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.2 Client SendClientCertificatesTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {
        ClientHandshakeState state = (ClientHandshakeState)
                hc.getHandshakeListener();
        
        // Send the client certificate
        if (state.isCertificateRequested()) {

            // Take the configured client certificates as the chain to send
            state.setServerCertificates(state.getClientCertificates());
            // Sending adds the message to the transcript that a later CertificateVerify signs.
            HandshakeUtil.sendHandshake(new CertificateMessage(
                    state.getServerCertificates()), hc, recordLayer);
        }
    }

}
