/*
 * Holds what the TLS 1.2 server side gathers and prepares while handling a ClientHello: key
 * exchange material, the client's groups and signature schemes, a max fragment length request and
 * an OCSP staple. Handshake tasks fill it through the setters and later steps read it back.
 * onStart clears every field, so nothing carries over into the next handshake on the same
 * connection.
 */
package com.rsa.sslj.handshake;

import java.security.PrivateKey;
import java.util.List;

/**
 * TLS 1.2 server per-handshake state. All fields are cleared in onStart.
 */
public class ClientHelloContext extends HandshakeState {

    /**
     * The OCSP response to staple, fetched by CertificateStatusTask.
     */
    private byte[] ocspStaple;
    /**
     * The DH key agreement for this handshake; it stays null until a task sets it.
     */
    private DhKeyAgreement dhParams;
    /**
     * The EC private key and the curve for the key exchange; both are null until they are set.
     */
    private PrivateKey ecPrivateKey;
    private NamedCurve keyExchangeCurve;
    /**
     * The max_fragment_length extension recorded for this handshake, or null when none was
     * recorded.
     */
    private TlsMaxFragmentLengthExtension maxFragmentLength;
    /**
     * These lists are null, not empty, until they are set, so readers must check for null.
     */
    private List<NamedCurve> namedGroups;
    private List<SignatureScheme> signatureAlgorithms;
    /**
     * This is false by default and is set back to false by onStart.
     */
    private boolean suiteBCompliant;

    public ClientHelloContext() {
    }

    public byte[] getOcspStaple() {
        return ocspStaple;
    }

    public void setOcspStaple(byte[] ocspStaple) {
        this.ocspStaple = ocspStaple;
    }

    public DhKeyAgreement getDhParams() {
        return dhParams;
    }

    public void setDhParams(DhKeyAgreement dhParams) {
        this.dhParams = dhParams;
    }

    public PrivateKey getEcPrivateKey() {
        return ecPrivateKey;
    }

    public void setEcPrivateKey(PrivateKey ecPrivateKey) {
        this.ecPrivateKey = ecPrivateKey;
    }

    public NamedCurve getKeyExchangeCurve() {
        return keyExchangeCurve;
    }

    public void setKeyExchangeCurve(NamedCurve keyExchangeCurve) {
        this.keyExchangeCurve = keyExchangeCurve;
    }

    public TlsMaxFragmentLengthExtension getMaxFragmentLength() {
        return maxFragmentLength;
    }

    public void setMaxFragmentLength(TlsMaxFragmentLengthExtension maxFragmentLength) {
        this.maxFragmentLength = maxFragmentLength;
    }

    public List<NamedCurve> getNamedGroups() {
        return namedGroups;
    }

    public void setNamedGroups(List<NamedCurve> namedGroups) {
        this.namedGroups = namedGroups;
    }

    public List<SignatureScheme> getSignatureAlgorithms() {
        return signatureAlgorithms;
    }

    public void setSignatureAlgorithms(List<SignatureScheme> signatureAlgorithms) {
        this.signatureAlgorithms = signatureAlgorithms;
    }

    public boolean isSuiteBCompliant() {
        return suiteBCompliant;
    }

    public void setSuiteBCompliant(boolean suiteBCompliant) {
        this.suiteBCompliant = suiteBCompliant;
    }

    /**
     * The server's name for the premaster secret held in HandshakeState.
     */
    public byte[] getPremasterSecret() {
        // The premaster secret and the handshake secret share one slot in HandshakeState, so
        // setting either one replaces the other.
        return getHandshakeSecret();
    }

    public void setPremasterSecret(byte[] premasterSecret) {
        setHandshakeSecret(premasterSecret);
    }

    @Override
    public boolean isServer() {
        // This is always true, because this state belongs to the server role.
        return true;
    }

    @Override
    public void onStart() {
        // The base state is reset first, and then the fields of this class are cleared.
        super.onStart();
        ocspStaple = null;
        dhParams = null;
        ecPrivateKey = null;
        keyExchangeCurve = null;
        maxFragmentLength = null;
        namedGroups = null;
        signatureAlgorithms = null;
        suiteBCompliant = false;
    }
}
