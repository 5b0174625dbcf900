/*
 * Keeps the client side's per-handshake data, which TLS 1.2 client tasks reach by casting the
 * context's handshake listener to this type. It holds the server's key exchange parameters, the
 * chain and key for client authentication, whether a certificate or OCSP response was asked for,
 * and the OCSP response. ProcessServerKeyExchangeTask fills the curve or DH parameters that
 * SendClientKeyExchangeTask later reads. SendClientCertificatesTask stores the chain that
 * SendClientVerificationTask checks before signing. onStart clears every field, so no value
 * carries over into the next handshake.
 */
package com.rsa.sslj.handshake;

import com.rsa.jcp.OCSPWithResponseParameters;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class ClientHandshakeState extends HandshakeState {

	/**
	 * SendClientCertificatesTask also writes the client chain it sends here, and
	 * SendClientVerificationTask then inspects it.
	 */
	private X509Certificate[] serverCertificates;
    /**
     * Read by SendClientCertificatesTask; while this is false, no Certificate message is sent.
     */
    private boolean certificateRequested;
    private X509Certificate[] clientCertificates;
    /**
     * SendClientVerificationTask uses this key to sign the transcript in CertificateVerify.
     */
    private PrivateKey clientPrivateKey;
    private String serverName;
    private boolean ocspRequested;
    /**
     * VerifyCertificateTask passes this with the server chain when it checks trust.
     */
    private OCSPWithResponseParameters ocspResponse;
    private NamedCurve keyCategory;
    private DhKeyAgreement keyExchange;

    public ClientHandshakeState() {
    }
    
    public ClientHandshakeState(Tls13ClientHandshakeState tls13State) {
    setClientCertificates(tls13State.getCertificateChain());
        setClientPrivateKey(tls13State.getPrivateKey());
    setServerName(tls13State.getAuthAlgorithm());
    }
    
    public X509Certificate[] getServerCertificates() {
        return serverCertificates;
    }
    
    public void setServerCertificates(X509Certificate[] serverCertificates) {
        this.serverCertificates = serverCertificates;
    }

    public boolean isCertificateRequested() {
        return certificateRequested;
    }

    public void setCertificateRequested(boolean certificateRequested) {
        this.certificateRequested = certificateRequested;
    }

    public X509Certificate[] getClientCertificates() {
        return clientCertificates;
    }

    public void setClientCertificates(X509Certificate[] clientCertificates) {
        this.clientCertificates = clientCertificates;
    }
    
    public PrivateKey getClientPrivateKey() {
        return clientPrivateKey;
    }

    public void setClientPrivateKey(PrivateKey clientPrivateKey) {
        this.clientPrivateKey = clientPrivateKey;
    }
    
    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
    public boolean isOcspRequested() {
        return ocspRequested;
    }

    public void setOcspRequested(boolean ocspRequested) {
        this.ocspRequested = ocspRequested;
    }

    public OCSPWithResponseParameters getOcspResponse() {
        return ocspResponse;
    }

    public void setOcspResponse(OCSPWithResponseParameters ocspResponse) {
        this.ocspResponse = ocspResponse;
    }

    /**
     * The curve of the server's ECDHE key exchange.
     */
    public NamedCurve getKeyCategory() {
        return keyCategory;
    }

    public void setKeyCategory(NamedCurve keyCategory) {
        this.keyCategory = keyCategory;
    }

    /**
     * The server's DHE parameters and public value.
     */
    public DhKeyAgreement getKeyExchange() {
        return keyExchange;
    }

    public void setKeyExchange(DhKeyAgreement keyExchange) {
        this.keyExchange = keyExchange;
    }

    /**
     * Returning false makes HandshakeUtil.sendChangeCipherSpec switch writing to the client keys.
     */
    @Override
    public boolean isServer() {
        return false;
    }


    @Override
    public void onStart() {
        super.onStart();
        certificateRequested = false;
        serverCertificates = null;
        clientCertificates = null;
        clientPrivateKey = null;
        serverName = null;
        ocspRequested = false;
        ocspResponse = null;
        keyCategory = null;
        keyExchange = null;
    }
}
