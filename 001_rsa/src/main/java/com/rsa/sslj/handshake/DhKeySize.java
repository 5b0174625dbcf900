package com.rsa.sslj.handshake;

import java.util.regex.Pattern;

/**
 * DhKeySize
 *
 */
public class DhKeySize
{
    
    // local constants

    private static final int DEFAULT_DH_SIZE = 1024;
    private static final int MATCHED_DH_SIZE = 2048;
    private static final int LEGACY_DH_SIZE = 768;

    // local type
    
    /**
     * DhSizePolicy
     *
     */
    private enum DhSizePolicy
    {UNDEFINED, LEGACY, MATCHED};
    
    // members

    private int keySize;
    private int negotiableSize;
    private boolean matched;

    // constructors
    
    /**
     * Constructor to populate fields from a key size or policy name.
     */
    DhKeySize(String dhSize)
    {
        // Null leaves both sizes at 0 and matched false.
        if (dhSize == null)
        {
            return;
        }
        // Only plain decimal digits reach here, so signs and spaces fall to the policy lookup. Too
        // many digits overflow int and throw NumberFormatException from parseInt, outside the try.
        if (Pattern.matches("[0123456789]+", dhSize))
        {
            keySize = Integer.parseInt(dhSize);
            negotiableSize = Integer.parseInt(dhSize);
        }
        else
        {
            try
            {
                // valueOf is case-sensitive: "MATCHED" works but "matched" ends in the
                // IllegalArgumentException below.
                switch (DhSizePolicy.valueOf(dhSize))
                {
                    case UNDEFINED:
                        keySize = DEFAULT_DH_SIZE;
                        negotiableSize = DEFAULT_DH_SIZE;
                        break;
                    case LEGACY:
                        keySize = LEGACY_DH_SIZE;
                        negotiableSize = LEGACY_DH_SIZE;
                        break;
                    // The fixed size is 1024 and the negotiable size is 2048.
                    case MATCHED:
                        keySize = DEFAULT_DH_SIZE;
                        negotiableSize = MATCHED_DH_SIZE;
                        matched = true;
                        break;
                }
            }
            catch (IllegalArgumentException e)
            {
                throw new IllegalArgumentException("Argument is not a defined ephemeral DH key size.");
            }
        }
    }

    // accessors

    /**
     * Gets the key size.
     * @return the key size.
     */
    public int getKeySize()
    {
        return keySize;
    }
    
    /**
     * Gets the effective key size for the currently selected dh key size.
     * @return effective key size.
     */
    public int getEffectiveSize()
    {
        // Every path in the constructor leaves this equal to keySize: matched returns keySize
        // (1024), and all other cases set both sizes alike.
        if (matched)
        {
            return keySize;
        }
        else
        {
            return negotiableSize;
        }
    }

    /**
     * Get the fixed key size.
     * @return the fixed key size.
     */
    public int getFixedKeySize()
    {
        return keySize;
    }

    /**
     * Get negotiable key size.
     * @return negotiable key size.
     */
    public int getNegotiableSize()
    {
        return negotiableSize;
    }
    
    /**
     * Return if the size is matching.
     * @return matched value.
     */
    public boolean isMatched()
    {
        return matched;
    }
    
}
