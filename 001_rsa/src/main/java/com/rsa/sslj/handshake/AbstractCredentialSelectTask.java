/*
 * Picks the signature scheme for a credential by matching local preferences against the peer's
 * offered schemes and the certificate's key algorithm.
 */
package com.rsa.sslj.handshake;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractCredentialSelectTask extends HandshakeAdapter {

    protected boolean selectCredential(SignatureScheme[] schemes, HandshakeContext context, X509Certificate publicCertificate, SignatureScheme[] receivedSchemes) {
        String certKeyAlg = publicCertificate.getPublicKey().getAlgorithm();
        List<SignatureScheme> receivedSchemesList = Arrays.asList(receivedSchemes);
        int i = 0;
        // Local order decides: with schemes [A, B], where both suit the key and the peer offered
        // both, A is set and true is returned.
        while (i < schemes.length) {
            SignatureScheme scheme = schemes[i];
            if (scheme.isSupportedBy(certKeyAlg) && receivedSchemesList.contains(scheme)) {
                context.setSignatureScheme(scheme);
                return true;
            }
            ++i;
        }
        // With no match, schemes[0] is still set unless enforcement is on, and false is returned
        // either way, so schemes must then be non-empty.
        if (!SecurityProperties.isEnforceSignatureAlgorithm()) {
            context.setSignatureScheme(schemes[0]);
        }
        return false;
    }
}
