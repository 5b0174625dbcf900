/*
 * Wraps a javax.net.ssl.SNIMatcher that is reached only through reflection. The static block
 * resolves the needed classes and methods once and sets supported, and both constructors refuse to
 * build an instance without it. One constructor builds a host-name matcher from a pattern string,
 * and the other adopts an existing SNIMatcher object. getType and matches forward to the wrapped
 * matcher, and equality and hashing delegate to it too.
 */
package com.rsa.sslj.handshake;

import java.lang.reflect.Method;

public class SniMatcher
{
    private static Class<?> matcherClass;
    private static Method matchesMethod;
    private static Method getTypeMethod;
    private static Class<?> hostNameClass;
    private static boolean supported;
    private final Object matcher;
    
    // The SNI classes are looked up reflectively since they are missing on older runtimes.
    static {
        try {
            SniMatcher.matcherClass = Class.forName("javax.net.ssl.SNIMatcher");
            final Class<?> forName = Class.forName("javax.net.ssl.SNIServerName");
            SniMatcher.matchesMethod = SniMatcher.matcherClass.getDeclaredMethod("matches", forName);
            SniMatcher.getTypeMethod = SniMatcher.matcherClass.getDeclaredMethod("getType", (Class<?>[])new Class[0]);
            SniMatcher.hostNameClass = Class.forName("javax.net.ssl.SNIHostName");
            SniMatcher.supported = true;
        }
        catch (Exception ex) {}
    }
    
    public SniMatcher(final String s) {
        if (!SniMatcher.supported) {
            throw new EngineRuntimeException("SNIMatcher is not supported.");
        }
        if (s == null) {
            throw new IllegalArgumentException("SNIMatcher regular expression can't be null.");
        }
        try {
            // createSNIMatcher is static, so invoke is given a null target.
            this.matcher = SniMatcher.hostNameClass.getDeclaredMethod("createSNIMatcher", String.class).invoke(null, s);
        }
        catch (Exception cause) {
            throw new EngineRuntimeException("Failed to create SNI matcher.", cause);
        }
    }
    
    public SniMatcher(final Object o) {
        if (!SniMatcher.supported) {
            throw new EngineRuntimeException("SNIMatcher is not supported.");
        }
        if (o == null) {
            throw new IllegalArgumentException("SNIMatcher object can't be null.");
        }
        // Instances of any SNIMatcher subclass are accepted.
        if (!SniMatcher.matcherClass.isAssignableFrom(o.getClass())) {
            throw new IllegalArgumentException("Invalid SNIMatcher object.");
        }
        this.matcher = o;
    }
    
    public Object getMatcher() {
        return this.matcher;
    }
    
    public int getType() {
        try {
            // The reflective call returns a boxed Integer, which is unboxed here.
            return (int)SniMatcher.getTypeMethod.invoke(this.matcher, new Object[0]);
        }
        catch (Exception cause) {
            throw new EngineRuntimeException(cause);
        }
    }
    
    public boolean matches(final SniServerName sniServerName) {
        try {
            // The server name is first converted to its javax.net.ssl form, and any failure,
            // including one thrown inside the matcher, becomes an internal_error alert.
            return (boolean)SniMatcher.matchesMethod.invoke(this.matcher, sniServerName.toJavaObject());
        }
        catch (Exception cause) {
            throw new AlertException(cause, AlertDescription.INTERNAL_ERROR);
        }
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        // The exact class is compared, so a subclass instance never equals a base instance.
        if (this.getClass() != o.getClass()) {
            return false;
        }
        final SniMatcher sniMatcher = (SniMatcher)o;
        return this.matcher.equals(sniMatcher.matcher);
    }
    
    @Override
    public int hashCode() {
        return this.matcher.hashCode();
    }
}
