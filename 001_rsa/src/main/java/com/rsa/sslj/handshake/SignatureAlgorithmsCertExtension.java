package com.rsa.sslj.handshake;

/**
 * Uses the same encoding as SignatureAlgorithmsExtension under its own type, and only for TLS 1.3.
 */
public final class SignatureAlgorithmsCertExtension extends SignatureAlgorithmsExtension {
    
    /**
     * Creates an uninitialized instance that will be filled in upon receiving
     * a handshake message. 
     */
    public SignatureAlgorithmsCertExtension() {
        super(TlsExtensionType.SIGNATURE_ALGORITHMS_CERT);

        setVersion(ProtocolVersion.TLS_1_3);        
    }
    
    /**
     * Creates an initialized instance that will be inserted into a handshake 
     * message. 
     * 
     * @param algorithms the list of algorithms
     */
    public SignatureAlgorithmsCertExtension(SignatureScheme[] algorithms) {
        super(TlsExtensionType.SIGNATURE_ALGORITHMS_CERT);

        setVersion(ProtocolVersion.TLS_1_3);        
        
        setAlgorithms(algorithms);
    }

    @Override
    public boolean acceptMessage(HandshakeType messageType) {
        // Sent only in a TLS 1.3 ClientHello or CertificateRequest, and never when the algorithm
        // list is empty.
        if (version == ProtocolVersion.TLS_1_3) {
            return (messageType == HandshakeType.CLIENT_HELLO || messageType == HandshakeType.CERTIFICATE_REQUEST) &&
                    getAlgorithms().length > 0;
        }
        
        return false;
    }

}
