package com.rsa.sslj.handshake;

/**
 * Picks the group to request in a HelloRetryRequest: the first EnabledNamedGroups group that the
 * client listed in supported_groups.
 */
public class SelectNamedGroupTask extends HandshakeAdapter {
    @Override
    public String getName() {
        return "TLS 1.3 Server SelectNamedGroupTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl engineState) {
        ServerHandshakeState state = (ServerHandshakeState) context.getHandshakeListener();
        // Without supported_groups there is no group to request, so the handshake fails with alert
        // 47.
        if (state.getSupportedGroups() == null) {
            // client did not support key agreement mechanisms
            throw new AlertException("The supported_groups extension was not specified by the " +
                    "client.", AlertDescription.ILLEGAL_PARAMETER);
        }
        
        NamedGroup candidate = null;

        // find a overlapping named groups from our provider and the client named groups
        for(NamedGroup group : EnabledNamedGroups.getGroups()) {
            if (state.getSupportedGroups().contains(group)) {
                candidate = group;
                break;
            }
        }

        // No overlap also fails with alert 47, so candidate is never null after this check.
        if (candidate == null) {
            // no matching named group found
            throw new AlertException("No matching supported named group", AlertDescription.ILLEGAL_PARAMETER);
        }

        // store selected group and continue with sending the appropriate key share extension
        state.setSelectedGroup(candidate);
    }
}
