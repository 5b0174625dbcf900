package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;

import java.security.Principal;
import java.util.List;

public interface HandshakeMode
{
    /**
     * The suite is checked against the peer's signature schemes, curves, Suite B mode and issuer
     * list.
     */
    boolean matchesSuite(final CipherSuite suite, final List<SignatureScheme> signatureSchemes, final List<NamedCurve> curves, final SuiteBMode suiteBMode, final Principal[] issuers);
    
    String getName();
    
    AuthType getAuthType();
    
    int getPriority();
    
    boolean isEphemeral();
    
    public static enum Role
    {
        SERVER, 
        CLIENT, 
        UNKNOWN;
    }
    
    /**
     * toString returns the label, so TICKET prints as "Ticket".
     */
    public enum AuthType
    {
        PKI("PKI"), 
        PSK("PSK"), 
        TICKET("Ticket");
        
        private final String label;
        
        private AuthType(final String label) {
            this.label = label;
        }
        
        public String getLabel() {
            return this.label;
        }
        
        @Override
        public String toString() {
            return this.label;
        }
    }
}
