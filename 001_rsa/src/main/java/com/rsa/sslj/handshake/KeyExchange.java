/*
 * Fixed constants for key exchange methods, each pairing a display name with a KeyExchangeType
 * category. Code that needs only the category, such as DH versus ECDH, asks getExchangeType. Code
 * that needs the exact method compares the KeyExchange constant itself. toString on either class
 * gives the stored string, not the field name.
 */
package com.rsa.sslj.handshake;

/**
 * Represents some of the available primary JSAFE TLS cipher suites.
 * 
 * 
 */
public final class KeyExchange {

    /**
     * Represents the type of key exchange algorithms used by specific cipher
     * suites.
     * 
     * 
     */
    public static final class KeyExchangeType {

        /** RSA key exchange **/
        public static final KeyExchangeType RSA = new KeyExchangeType("RSA");
        /** Diffie-Hellman key exchange **/
        public static final KeyExchangeType DIFFIE_HELLMAN = new KeyExchangeType("DiffieHellman");
        /** ECDH keyexchange. */
        public static final KeyExchangeType ECDH = new KeyExchangeType("ECDH");
        /** PSK key exchange. */
        public static final KeyExchangeType PSK = new KeyExchangeType("PSK");
        /** Not really a key exchange! */
        public static final KeyExchangeType NULL_BSAFE_INTERNAL = new KeyExchangeType(
                "NULL - BSAFE Internal");

        /**
         * Returned by toString and never changed after construction.
         */
        private String label;

        /**
         * Private, so the constants above are the only instances and can be compared with ==.
         */
        private KeyExchangeType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            // Returns the label, e.g. "DiffieHellman" for DIFFIE_HELLMAN, not the field name.
            return label;
        }
    }

    /*
     * DHE-DSS cipher suite.
     */
    public static final KeyExchange DHE_DSS = new KeyExchange("DHE_DSS",
            KeyExchangeType.DIFFIE_HELLMAN);

    /*
     * DHE-RSA cipher suite.
     */
    public static final KeyExchange DHE_RSA = new KeyExchange("DHE_RSA",
            KeyExchangeType.DIFFIE_HELLMAN);

    /*
     * RSA cipher suite.
     */
    public static final KeyExchange RSA = new KeyExchange("RSA",
            KeyExchangeType.RSA);
    
    /**
     * Both ECDHE suites share the ECDH type, just as DHE_DSS and DHE_RSA share DIFFIE_HELLMAN, so
     * the exchange type does not tell the authentication methods apart.
     */
    public static final KeyExchange ECDHE_ECDSA = new KeyExchange("ECDHE_ECDSA", KeyExchangeType.ECDH);
    
    public static final KeyExchange ECDHE_RSA = new KeyExchange("ECDHE_RSA", KeyExchangeType.ECDH);
    
    /**
     * Has its own PSK category, so no other constant shares its exchange type.
     */
    public static final KeyExchange PSK = new KeyExchange("PSK", KeyExchangeType.PSK);

    /**
     * Internal entry without a real key exchange.
     */
    public static final KeyExchange NULL = new KeyExchange(
            "NULL - BSAFE Internal", KeyExchangeType.NULL_BSAFE_INTERNAL);

    /**
     * Names differ between constants, but equality still rests on identity, because neither class
     * overrides equals.
     */
    private String name;
    private KeyExchangeType exchangeType;

    /**
     * Private: the static fields are the only instances, so identity comparison is enough.
     */
    private KeyExchange(String name, KeyExchangeType exchangeType) {
        this.name = name;
        this.exchangeType = exchangeType;
    }

    /**
     * Returns the type of key exchange supplied by the cipher suite.
     * @return The type of key exchange provided by the cipher suite.
     */
    public KeyExchangeType getExchangeType() {
        return exchangeType;
    }

    @Override
    public String toString() {
        // Returns the name given at construction, e.g. "DHE_RSA".
        return name;
    }
}
