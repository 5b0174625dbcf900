/*
 * Holds one parsed entry of a disabled-algorithm list: the algorithm name, up to four optional
 * restrictions (key size, CA, date, usage) and the entry's source text. Package-private setters
 * let the parser in this package fill in only the restrictions an entry names, so the getter for
 * any kind that was not given returns null. The nested types are plain value holders, each built
 * through a package-private constructor and read through public accessors.
 */
package com.rsa.sslj.handshake;

import java.util.Calendar;

/**
 * AlgorithmConstraint
 *
 */
public class AlgorithmConstraint
{    
    // members
    
    private String name;
    /**
     * Null unless the entry had a well-formed key size clause; each setter call replaces the
     * previous value.
     */
    private KeySizeConstraint keySizeConstraint;
    private CaConstraint caConstraint;
    private DateConstraint dateConstraint;
    private UsageConstraint usageConstraint;
    /**
     * Full entry text as passed to setText and returned by toString; null if setText was never
     * called.
     */
    private String text;

    // constructor
    
    /**
     * Constructor to create algorithm constraint object.
     */
    AlgorithmConstraint(String name)
    {
        // The parser passes the first space-separated word of the entry, already upper-cased.
        this.name = name;
    }

    // mutators

    void setKeySizeConstraint(KeySizeConstraint keySizeConstraint)
    {
        this.keySizeConstraint = keySizeConstraint;
    }

    void setCaConstraint(CaConstraint caConstraint)
    {
        this.caConstraint = caConstraint;
    }

    void setDateConstraint(DateConstraint dateConstraint)
    {
        this.dateConstraint = dateConstraint;
    }

    void setUsageConstraint(UsageConstraint usageConstraint)
    {
        this.usageConstraint = usageConstraint;
    }
    
    void setText(String text)
    {
        this.text = text;
    }

    // accessors
    
    public String getName()
    {
        return name;
    }

    public KeySizeConstraint getKeySizeConstraint()
    {
        return keySizeConstraint;
    }

    public CaConstraint getCaConstraint()
    {
        return caConstraint;
    }

    public DateConstraint getDateConstraint()
    {
        return dateConstraint;
    }
    
    public UsageConstraint getUsageConstraint()
    {
        return usageConstraint;
    }
    
    @Override
    public String toString()
    {
        // Returns the whole entry text rather than the name, so it can include the restriction
        // clauses as well.
        return text;
    }

    /**
     * KeySizeConstraint
     *
     */
    public static class KeySizeConstraint
    {
        // members
        
        private String operator;
        private int keySize;

        // constructors
        
        /**
         * Constructor to create key size constraint.
         */
        KeySizeConstraint(String operator, int keySize)
        {
            // The operator is stored unchecked, exactly as the token between the keyword and the
            // number, for example "<" in "KEYSIZE < 1024".
            this.operator = operator;
            this.keySize = keySize;
        }

        // accessors
        
        public String getOperator()
        {
            return operator;
        }
        
        public int getKeySize()
        {
            return keySize;
        }
        
    }
    
    /**
     * CaConstraint
     *
     */
    public static class CaConstraint
    {
        // members
        
        private boolean trusted;

        // constructors
        
        /**
         * Constructor to create jdkCA constraint.
         */
        CaConstraint(boolean trusted)
        {
            // The parser only builds this with true, when it sees the CA keyword in a clause.
            this.trusted = trusted;
        }

        // accessors
        
        public boolean isTrusted()
        {
            return trusted;
        }
        
    }
    
    /**
     * DateConstraint
     *
     */
    public static class DateConstraint
    {
        // members
        
        private Calendar date;

        // constructors
        
        /**
         * Constructor to create denyAfter algorithm constraint.
         */
        DateConstraint(Calendar date)
        {
            // The Calendar reference is kept, not copied, so later changes the caller makes to it
            // show through getDate.
            this.date = date;
        }

        // accessors
        
        public Calendar getDate()
        {
            return date;
        }

    }
    
    /**
     * UsageConstraint
     *
     */
    public static class UsageConstraint
    {
        // members
        
        private boolean tlsServer;
        private boolean tlsClient;
        private boolean signedJar;

        // constructors
        
        /**
         * Constructor to create usage algorithm constraint.
         */
        UsageConstraint(boolean tlsServer, boolean tlsClient, boolean signedJar)
        {
            // Each flag is true only when its keyword appeared in the usage clause; any number of
            // them can be false.
            this.tlsServer = tlsServer;
            this.tlsClient = tlsClient;
            this.signedJar = signedJar;
        }

        // accessors
        
        public boolean isTlsServer()
        {
            return tlsServer;
        }

        public boolean isTlsClient()
        {
            return tlsClient;
        }
        
        public boolean isSignedJar()
        {
            return signedJar;
        }
    }
    
}
