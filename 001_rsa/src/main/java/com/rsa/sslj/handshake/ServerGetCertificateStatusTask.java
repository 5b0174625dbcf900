/*
 * Fetches an OCSP response for the server's chosen certificate chain when the ClientHello asked
 * for OCSP status, and keeps it for subclasses to send. The ClientHello is fixed at construction,
 * and the result is read back through getOcspResponse after execute.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

public class ServerGetCertificateStatusTask extends HandshakeAdapter {
    private final ClientHello clientHello;
    /**
     * Stays null until execute reaches the fetch.
     */
    private byte[] ocspResponse;

    protected ServerGetCertificateStatusTask(ClientHello clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "Server GetCertificateStatusCommonTask";
    }

    /**
     * An OCSP response is fetched only if the client is enabled, a credential is chosen, a
     * status_request was received, and its type is OCSP. Otherwise ocspResponse keeps its earlier
     * value.
     */
    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        CertificateStatusRequestExtension statusRequest;
        OcspClient ocspClient = sslContext.getOcspClient();
        if (!ocspClient.isEnabled()) {
            return;
        }
        if (context.getCredential() == null) {
            return;
        }
        // Looks up the status_request the client sent and casts it to the request type.
        if ((statusRequest = (CertificateStatusRequestExtension) this.clientHello.loadExtension(TlsExtensionType.STATUS_REQUEST.getCode())) == null) {
            return;
        }
        if (statusRequest.getStatusType() != CertificateStatusMessage.StatusType.OCSP) {
            if (Debug.isSsl()) {
                Debug.println("Ignoring status_request extension of unsupported type");
            }
            return;
        }
        // The client's request and the credential's whole certificate chain go to the OCSP client,
        // and its result replaces any earlier response.
        this.ocspResponse = ocspClient.requestOcspResponse(statusRequest, context.getCredential().getCertificateChain());
    }

    protected byte[] getOcspResponse() {
        return this.ocspResponse;
    }
}
