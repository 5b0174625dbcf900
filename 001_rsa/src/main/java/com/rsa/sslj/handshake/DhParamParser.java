package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.X942DHParameterSpec;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.spec.DHParameterSpec;

/**
 * Parses Diffie-Hellman parameters and registers them as DH groups.
 */
public class DhParamParser
{

    /**
     * DhParamField defines positions of DH parameter fields.
     */
    private enum DhParamField
    {DHE_PRIME_MODULUS, DHE_BASE_GENERATOR}
    
    /**
     * Constructor to format and register custom DHE parameters.
     */
    DhParamParser(String dheString)
    {
        // Remove whitespace and convert to uppercase.
        dheString = dheString.replaceAll("\\s", "").toUpperCase();
        // Split DHE strings.
        List<String> dhStrings = new ArrayList<String>(Arrays.asList(dheString.split("\\},\\{")));
        // Whitespace is already removed, so entries are split at "},{". For example
        // "{P1,G1},{P2,G2}" gives two entries.
        for (String prms : dhStrings)
        {
            // Split individual DHE fields.
            String[] fields = prms.replaceAll("[^A-F0-9,]", "").split(",+");
            // Braces and any character outside A-F, 0-9 and comma are dropped first. An entry
            // without exactly two fields is skipped.
            if(fields.length != DhParamField.values().length)
            {
                continue;
            }
            // Both fields are hex. An empty field, as from a leading comma, throws
            // NumberFormatException out of the constructor.
            BigInteger p = new BigInteger(fields[DhParamField.DHE_PRIME_MODULUS.ordinal()], 16 );
            BigInteger g = new BigInteger(fields[DhParamField.DHE_BASE_GENERATOR.ordinal()], 16 );
            // Try finding matching parameters in the set of builtin DH groups.
            DHParameterSpec builtinSpec = DhKeyAgreement.getParameterSpec(p, g);
            BigInteger q;
            // A built-in group supplies its own q. Otherwise q is derived only for g = 2, as
            // (p-1)/2, and other generators are skipped.
            if (builtinSpec != null)
            {
                q = ((X942DHParameterSpec) builtinSpec).getQ();
            }
            else if (g.intValue() == 2)
            {
                // Q = (P-1)/2
                q = p.subtract(BigInteger.ONE).divide(g);
            }
            else
            {
                // Q parameter must be known for any other generator.
                continue;
            }
            X942DHParameterSpec dhSpec = new X942DHParameterSpec(p, g, q);
            // Registered under the bit length of p, so a 2048-bit prime is registered under 2048.
            DhKeyAgreement.registerGroup(p.toString(2).length(), dhSpec);
        }
    }
    
}
