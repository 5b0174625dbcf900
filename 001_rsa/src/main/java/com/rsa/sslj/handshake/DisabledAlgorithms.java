package com.rsa.sslj.handshake;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holder for the contents of the jdk.tls.disabledAlgorithms security property
 *
 */
public class DisabledAlgorithms {

    /**
     * Convenience enum used for determining which key size constraint value is
     * at which index in the preprocessed constraint array.
     */
    private enum ConstraintField {
        /**
         * Ordinals are the token positions 0 to 3 within a key size entry, and the number of
         * constants is the required token count.
         */
        ALGORITHM,
        IDENTIFIER,
        OPERATOR,
        KEY_LENGTH
    }
    
    /**
     * Class representing a key size constraint disabling particular algorithms.
     * An example of what might be parsed into an instance of this class: "DH
     * keySize < 1024".
     * 
     */
    public static class KeySizeConstraint {
        private final String algorithm;
        /**
         * Kept as written in the property, e.g. "<" or "<=", and not interpreted here.
         */
        private final String operator;
        private final int keyLength;
        
        KeySizeConstraint(String algorithm, String operator, int keyLength) {
            this.algorithm = algorithm;
            this.operator = operator;
            this.keyLength = keyLength;
        }
        
        /**
         * Returns the algorithm to which this constraint relates
         * 
         * @return the name of the algorithm
         */
        public String getAlgorithm() {
            return algorithm;
        }
        
        /**
         * Returns the comparison operator of this constraint.
         * 
         * @return the string representing the operator
         */
        public String getOperator() {
            return operator;
        }
        
        /**
         * Returns the key length this constraint relates to.
         * 
         * @return Key length
         */
        public int getKeyLength() {
            return keyLength;
        }
    }
    
    private final List<String> disabledEntries;
    private final List<KeySizeConstraint> keySizeConstraints;

    DisabledAlgorithms(String disabledAlgProperty) {
        // Upper-cased and split on commas, with repeats collapsed: "SSLv3, DH keySize < 1024"
        // gives "SSLV3" and "DH KEYSIZE < 1024". Key size entries stay in this list as well.
        disabledEntries = new ArrayList<String>(
                Arrays.asList(disabledAlgProperty.toUpperCase().split(
                        "\\s*(,\\s*)+")));

        keySizeConstraints = new ArrayList<KeySizeConstraint>();

        for (String disabled : disabledEntries) {

            if (disabled.contains("KEYSIZE")) {
                String[] constraintValues = disabled.split("\\s+");

                // Only the four-token form is parsed; "DH keySize<1024" splits into two tokens and
                // is skipped without error. The IDENTIFIER token is never stored.
                if (constraintValues.length != ConstraintField.values().length) {
                    continue;
                }

                try {
                    keySizeConstraints.add(new KeySizeConstraint(
                            constraintValues[ConstraintField.ALGORITHM
                                    .ordinal()],
                            constraintValues[ConstraintField.OPERATOR
                                    .ordinal()],
                            Integer
                                    .parseInt(constraintValues[ConstraintField.KEY_LENGTH
                                    .ordinal()])
                    ));
                } catch (NumberFormatException nfe) {
                    // A non-numeric length fails the whole property rather than skipping the
                    // entry.
                    throw new IllegalArgumentException(
                            "Illegal value for jdk.tls.disabledAlgorithms key size constraint");
                }
            }
        }
    }

    /**
     * Returns the list of explicitly disabled algorithms
     * 
     * @return Disabled algorithm list
     */
    public List<String> getDisabledEntries() {
        return disabledEntries;
    }

    /**
     * Returns the list of key size constraints for disabling algorithms
     * 
     * @return List of key size constraints
     */
    public List<KeySizeConstraint> getKeySizeConstraints() {
        return keySizeConstraints;
    }
}
