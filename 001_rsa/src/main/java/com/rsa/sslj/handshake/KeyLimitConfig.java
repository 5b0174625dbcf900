package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configuration of KeyUpdate limits
 */
public class KeyLimitConfig
{
    // local constants
    
    private static final Pattern KEY_LIMIT_PATTERN = Pattern.compile("^\\s*(\\S+)\\s+KeyUpdate\\s+(\\S+)\\s*$");

    // members
    
    private final Map<String, Long> limits = new HashMap<String, Long>();

    // constructors
    
    /**
     * Constructor to parse the limit string to get the symbolic limits and values.
     */
    public KeyLimitConfig(String limitString)
    {
        // Null or empty leaves no limits, so isEmpty() returns true.
        if ((limitString == null) || limitString.isEmpty())
        {
            return;
        }
        // Split up multiple entries at a comma
        String[] limitArray = limitString.split(",");
        // Each comma-separated entry must read "<alias> KeyUpdate <value>". The word KeyUpdate is
        // case-sensitive.
        for (String entry : limitArray)
        {
            // Parse symbolic alias and limit
            Matcher matcher = KEY_LIMIT_PATTERN.matcher(entry);
            if (!matcher.find())
            {
                if (Debug.isVerbose())
                {
                    Debug.println("Invalid KeyLimit format '" + entry + "'");
                }
                continue;
            }
            try
            {
                String alias = matcher.group(1);
                String limitValue = matcher.group(2);
                long actualLimit;
                if (limitValue.startsWith("2^"))
                {
                    // Powers outside 0..63 are rejected. 2^63 as a double exceeds the long range,
                    // so the cast gives Long.MAX_VALUE, 2^63-1.
                    int power = Integer.parseInt(limitValue.substring(2));
                    if (power > 63 || power < 0)
                    {
                        throw new EngineRuntimeException("Invalid power '" + limitValue + "'");
                    }
                    actualLimit = (long) Math.pow(2, power);
                }
                else
                {
                    actualLimit = Long.parseLong(limitValue);
                    // Plain numbers must be positive.
                    if (actualLimit <= 0)
                    {
                        throw new EngineRuntimeException("Invalid length '" + limitValue + "'");
                    }
                }
                // A later entry with the same alias replaces the earlier one.
                limits.put(alias, actualLimit);
                if (Debug.isVerbose())
                {
                    Debug.println("Using key limit for " + alias + ": " + actualLimit);
                }
            }
            catch (Exception e)
            {
                // A bad entry is logged with the whole property text and skipped. The other
                // entries still apply.
                if (Debug.isVerbose())
                {
                    Debug.println("Invalid KeyLimit '" + limitString + "'. " + e.getMessage());
                }
                continue;
            }
        }
    }
    
    // accessors

    /**
     * Gets a limit associated with a particular limit label.
     * 
     * @param alias is the symbolic alias for the limit
     * @return corresponding limit value.
     */
    public Long getLimit(String alias)
    {
        // Null when no entry used this alias.
        return limits.get(alias);
    }

    /**
     * Indicates whether no limits have been configured.
     * 
     * @return true if configuration is empty.
     */
    public boolean isEmpty()
    {
        return limits.isEmpty();
    }
    
}
