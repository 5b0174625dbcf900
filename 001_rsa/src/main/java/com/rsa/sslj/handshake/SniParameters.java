/*
 * Moves SNI server names and SNI matchers between an SSLParameters object and the SniServerName
 * and SniMatcher wrappers, looking up the SSLParameters accessors by reflection on every call. The
 * getters wrap each element the reflected method returns. The setters unwrap each wrapper and pass
 * the new list to the reflected setter. Any exception during lookup, invocation or wrapping is
 * swallowed: the getters then return null and the setters leave the parameters unchanged, so
 * callers must accept a null result.
 */
package com.rsa.sslj.handshake;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLParameters;

/**
 * Reads and writes the SNI server names and matchers of an SSLParameters
 * object through reflection.
 */
@SuppressWarnings({ "unchecked" })
final class SniParameters {
    // The wrapped parameters object. Every getter and setter reads or writes it directly, so other
    // holders of the same object see the changes.
    private final SSLParameters parameters;

    SniParameters(SSLParameters parameters) {
        if (parameters == null) {
            throw new IllegalArgumentException("SSLParameters can't be null.");
        }

        this.parameters = parameters;
    }

    public List<SniServerName> getServerNames() {
        try {
            Method getServerNames = SSLParameters.class
                                              .getDeclaredMethod("getServerNames");
            List<Object> names = (List<Object>) getServerNames.invoke(parameters);
            List<SniServerName> serverNameList = new ArrayList<SniServerName>();

            // If the reflected getter returns null, this loop throws, and the catch below turns
            // that into a null return.
            for (Object serverName : names) {
                serverNameList.add(new SniServerName(serverName));
            }

            return serverNameList;
        } catch (Exception e) {
            // ignore
            return null;
        }
    }

    public void setServerNames(List<SniServerName> serverNames) {
        // A null argument does nothing, so the parameters keep whatever server names they already
        // had.
        if (serverNames == null) {
            return;
        }

        try {
            Method setServerNames = SSLParameters.class.getDeclaredMethod("setServerNames",
                                                          List.class);
            List<Object> serverNameList = new ArrayList<Object>();

            for (SniServerName serverName : serverNames) {
                serverNameList.add(serverName.toJavaObject());
            }

            setServerNames.invoke(parameters, serverNameList);
        } catch (Exception e) {
            // ignore
        }
    }

    public Collection<SniMatcher> getSNIMatchers() {
        try {
            Method getMatchers = SSLParameters.class
                                           .getDeclaredMethod("getSNIMatchers");
            Collection<Object> matchers = (Collection<Object>) getMatchers.invoke(parameters);
            Collection<SniMatcher> matcherList = new ArrayList<SniMatcher>();

            for (Object matcher : matchers) {
                matcherList.add(new SniMatcher(matcher));
            }

            // Unlike getServerNames, this result is read-only, so callers must copy it before
            // changing it.
            return Collections.unmodifiableList((List<SniMatcher>) matcherList);
        } catch (Exception e) {
            // ignore
            return null;
        }
    }

    public void setSNIMatchers(Collection<SniMatcher> matchers) {
        if (matchers == null) {
            return;
        }

        try {
            Method setMatchers = SSLParameters.class.getDeclaredMethod("setSNIMatchers",
                                                          Collection.class);
            Collection<Object> matcherList = new ArrayList<Object>();

            for (SniMatcher matcher : matchers) {
                matcherList.add(matcher.getMatcher());
            }

            setMatchers.invoke(parameters, matcherList);
        } catch (Exception e) {
            // ignore
        }
    }
}
