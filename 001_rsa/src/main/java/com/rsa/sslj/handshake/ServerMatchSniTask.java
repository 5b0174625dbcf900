/*
 * Matches the server names a client sent against the configured SNI matchers and records which
 * name the server uses. With matchers, a match also marks the name accepted, and a miss ends the
 * handshake. Without matchers, the first host name is simply adopted.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.util.Collection;
import java.util.List;

public class ServerMatchSniTask extends HandshakeAdapter {
    @Override
    public String getName() {
        return "Server MatchSNITask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        List<SniServerName> sniServerNames = context.getServerNames();
        // With no server names, nothing is matched or recorded.
        if (sniServerNames == null || sniServerNames.isEmpty()) {
            return;
        }
        Collection<SniMatcher> matchers = context.getSniMatchers();
        if (matchers != null) {
            for (SniMatcher matcher : matchers) {
                // Matcher order wins over name order: the first matcher in the collection that
                // accepts any name of its type decides.
                for (SniServerName sni : sniServerNames) {
                    if (sni.getType() != matcher.getType() || !matcher.matches(sni)) continue;
                    context.setMatchedServerName(sni);
                    context.setServerNameAccepted(true);
                    if (!Debug.isSsl()) return;
                    Debug.println("Matched SNI server name: " + sni.getHostname());
                    return;
                }
            }
            // If nothing matched and no server name was accepted before, alert 112 is raised.
            if (!context.isServerNameAccepted()) {
                throw new AlertException("Failed to match SNI server name.", AlertDescription.UNRECOGNIZED_NAME);
            }
        } else {
            // Without matchers, the first host-name entry is recorded, but serverNameAccepted is
            // not set.
            for (SniServerName sni : sniServerNames) {
                if (!sni.isHostName()) continue;
                context.setMatchedServerName(sni);
                if (!Debug.isSsl()) break;
                Debug.println("Using DNS hostname for SNI: " + sni.getHostname());
                break;
            }
        }
    }
}
