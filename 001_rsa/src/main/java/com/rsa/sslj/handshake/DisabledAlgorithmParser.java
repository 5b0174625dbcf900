/*
 * Turns a disabled-algorithms property string into a list of AlgorithmConstraint objects, all
 * inside the constructor. The property is upper-cased and split into comma-separated entries, and
 * each entry is split again on '&' into clauses. Each clause is scanned for keywords by substring
 * match, and each match sets the corresponding restriction. A malformed key size or date clause is
 * logged and skipped, but its entry is still added.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * DisabledAlgorithmParser
 * 
 */
public class DisabledAlgorithmParser
{
    // local constants
    
    private static final String KEY_SIZE_TOKEN = "keySize";
    private static final String JDK_CA_TOKEN = "jdkCA";
    private static final String DENY_AFTER_TOKEN = "denyAfter";
    private static final String USAGE_TOKEN = "usage";
    private static final String TLS_SERVER_TOKEN = "TLSServer";
    private static final String TLS_CLIENT_TOKEN = "TLSClient";
    private static final String SIGNED_JAR_TOKEN = "SignedJAR";

    private static final String UTC_ZONE = "UTC";
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    // local type
    
    /**
     * KeySizeField
     *
     */
    private enum KeySizeField
    {IDENTIFIER, OPERATOR, KEY_LENGTH}
    
    /**
     * DenyAfterField
     *
     */
    private enum DenyAfterField
    {IDENTIFIER, DATE}
    
    // members
    
    private final List<AlgorithmConstraint> constraints;
    
    // constructors

    /**
     * Constructor to create disabled algorithm parser.
     */
    DisabledAlgorithmParser(String property)
    {
        // UTC on the formatter makes a parsed day start at UTC midnight, matching the UTC Calendar
        // it is set into.
        TimeZone utc = TimeZone.getTimeZone(UTC_ZONE);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_PATTERN);
        simpleDateFormat.setTimeZone(utc);
        
        constraints = new ArrayList<AlgorithmConstraint>();
        // Upper-casing lets keyword checks ignore case. This is also why names, operators and the
        // stored text come out upper-case.
        property = property.toUpperCase();

        // Load all algorithms.

        List<String> algorithmStrings = new ArrayList<String>(Arrays.asList(property.split("\\s*(,\\s*)+")));
        // Entries are split on runs of commas with surrounding spaces, so "MD5, , RSA keySize <
        // 1024" gives "MD5" and "RSA KEYSIZE < 1024". A leading comma leaves an empty first
        // element, which is skipped.
        for (String algorithm : algorithmStrings)
        {
            if(algorithm.length() <= 0)
            {
                continue;
            }
            
            // Get algorithm name.
            AlgorithmConstraint constraint = new AlgorithmConstraint(algorithm.split("\\s*( \\s*)+")[0]);
            // The name is the first space-separated word ("RSA" above), while the text keeps the
            // whole entry.
            constraint.setText(algorithm);

            // Retrieve constraints.
            List<String> constraintAlgorithmStrings = new ArrayList<String>(Arrays.asList(algorithm.split("\\s*(&\\s*)+")));
            // "RSA KEYSIZE < 1024 & JDKCA" gives "RSA KEYSIZE < 1024" and "JDKCA". The first
            // clause still begins with the name, and one clause may match several keywords below.
            for (String constraintString : constraintAlgorithmStrings)
            {
                // keySize
                if(constraintString.contains(KEY_SIZE_TOKEN.toUpperCase()))
                {
                    // Cutting the string at the keyword drops the leading name, so the clause
                    // splits into KEYSIZE, "<" and "1024".
                    String[] keySizeString = constraintString.substring(constraintString.indexOf(KEY_SIZE_TOKEN.toUpperCase())).split("\\s+");
                    // Exactly three fields are required; "KEYSIZE<1024" is a single field and is
                    // skipped. The continue also skips the remaining keyword checks for this
                    // clause.
                    if(keySizeString.length != KeySizeField.values().length)
                    {
                        continue;
                    }
                    try
                    {
                        constraint.setKeySizeConstraint(new AlgorithmConstraint.KeySizeConstraint(keySizeString[KeySizeField.OPERATOR.ordinal()],
                                Integer.parseInt(keySizeString[KeySizeField.KEY_LENGTH.ordinal()])));
                    }
                    catch(NumberFormatException e)
                    {
                        if (Debug.isTrustManager())
                        {
                            Debug.println("Illegal value for jdk.certpath.disabledAlgorithms key size constraint");
                        }
                        // A non-numeric size drops the clause, but the entry is still added
                        // without a key size restriction.
                        continue;
                    }
                }
                // jdkCA
                if(constraintString.contains(JDK_CA_TOKEN.toUpperCase()))
                {
                    constraint.setCaConstraint(new AlgorithmConstraint.CaConstraint(true));
                }
                // denyAfter
                if(constraintString.contains(DENY_AFTER_TOKEN.toUpperCase()))
                {
                    // Cut at the keyword as for key size; exactly the keyword and one date field
                    // must remain.
                    String[] denyAfterString = constraintString.substring(constraintString.indexOf(DENY_AFTER_TOKEN.toUpperCase())).split("\\s+");
                    if(denyAfterString.length != DenyAfterField.values().length)
                    {
                        continue;
                    }
                    // Each clause gets a fresh Calendar, so each DateConstraint has its own
                    // instance.
                    Calendar calendar = Calendar.getInstance(utc);
                    try
                    {
                        Date date = simpleDateFormat.parse(denyAfterString[DenyAfterField.DATE.ordinal()]);
                        calendar.setTime(date);
                    }
                    catch(ParseException e)
                    {
                        if (Debug.isTrustManager())
                        {
                            Debug.println("Illegal value for jdk.certpath.disabledAlgorithms deny after constraint");
                        }
                        continue;
                    }
                    constraint.setDateConstraint(new AlgorithmConstraint.DateConstraint(calendar));
                }
                // usage
                if(constraintString.contains(USAGE_TOKEN.toUpperCase()))
                {
                    // Each flag comes from a substring search over the whole clause, so "USAGE
                    // TLSSERVER" sets only the server flag.
                    constraint.setUsageConstraint(new AlgorithmConstraint.UsageConstraint(
                            constraintString.contains(TLS_SERVER_TOKEN.toUpperCase()),
                            constraintString.contains(TLS_CLIENT_TOKEN.toUpperCase()),
                            constraintString.contains(SIGNED_JAR_TOKEN.toUpperCase())));
                }
            }
            // Added even when no clause produced a restriction, so a bare "MD5" yields a
            // constraint with just its name and text.
            constraints.add(constraint);
        }
    }

    // accessors

    public List<AlgorithmConstraint> getConstraints()
    {
        // Returns the list built in the constructor itself, so a caller's changes are seen by
        // later callers.
        return constraints;
    }
    
}
