package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.util.Arrays;

public class RecvClientHelloTask extends HandshakeAdapter {

    public RecvClientHelloTask(ClientHello clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "TLS 1.2 Server RecvClientHelloTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        context.setSecureRenegotiation(false);
        // Without isEncryptionSwitched, the hello is refused unless the layer allows unsafe
        // renegotiation, and again after the check unless isSessionTicketSupported. Both refusals
        // only warn and queue no task.
        if (!context.isEncryptionSwitched()
                && !layer.isAllowUnsafeRenegotiation()) {
            // warning-level no_renegotiation alert
            layer.sendAlert(AlertDescription.LEVEL_WARNING, AlertDescription.NO_RENEGOTIATION);
            return;
        }
        checkRenegotiationInfo(context, clientHello);

        if (!context.isEncryptionSwitched() && !context.isSessionTicketSupported()) {
            layer.sendAlert(AlertDescription.LEVEL_WARNING, AlertDescription.NO_RENEGOTIATION);
            return;
        }
        // This is reset so the next ClientHello on this context takes the other path.
        context.setEncryptionSwitched(false);

        this.queue.addIfReady(new ProcessClientHelloTask(clientHello));
    }

    /**
     * The renegotiation_info data must equal getServerHandshakeHash, and sending it or the SCSV
     * sets isSessionTicketSupported. With isEncryptionSwitched, one of the two is required.
     * Without it, the extension is required once isSessionTicketSupported was set, and the SCSV is
     * refused. Every failure is alert 40.
     */
    private static void checkRenegotiationInfo(HandshakeContext context, ClientHello clientHello) {
        RenegotiationInfoExtension extension = (RenegotiationInfoExtension) clientHello
                .loadExtension(Integer.valueOf(TlsExtensionType.RENEGOTIATION_INFO.getCode()));
        if (extension != null) {
            if (!context.isEncryptionSwitched() && !context.isSessionTicketSupported()) {
                throw new AlertException(
                        "Legacy renegotiation handshake failed due to client supplying unexpected renegotiation_info extension",
                        AlertDescription.HANDSHAKE_FAILURE);
            }
            context.setSessionTicketSupported(true);
            if (!Arrays.equals(extension.getData(), context.getServerHandshakeHash())) {
                throw new AlertException("Received renegotiation_info extension with incorrect value",
                        AlertDescription.HANDSHAKE_FAILURE);
            } 
            if (Debug.isPacket()) {
                Debug.println("Received valid renegotiation_info extension from client");
            }
        } else if (!context.isEncryptionSwitched() && context.isSessionTicketSupported()) {
            throw new AlertException(
                    "Secure renegotiation handshake failed due to client not supplying required renegotiation_info extension",
                    AlertDescription.HANDSHAKE_FAILURE);
        }
        // check scsv here
        if (clientHello.isSecureRenegotiation()) {
            if (!context.isEncryptionSwitched()) {
                throw new AlertException("Renegotiation handshake failed due to client supplying TLS_RENEGO_PROTECTION_REQUEST SCSV",
                        AlertDescription.HANDSHAKE_FAILURE);
            }
            if (Debug.isPacket())
                Debug.println("Received TLS_RENEGO_PROTECTION_REQUEST SCSV from client");

            context.setSessionTicketSupported(true);
        }

        if (context.isEncryptionSwitched() && !context.isSessionTicketSupported()) {
            if (Debug.isPacket())
                Debug.println("Initial handshake failed due to client not supplying required renegotiation_info extension or TLS_RENEGO_PROTECTION_REQUEST SCSV");
            throw new AlertException("Initial handshake failed due to client not supplying required renegotiation_info extension or TLS_RENEGO_PROTECTION_REQUEST SCSV",
                    AlertDescription.HANDSHAKE_FAILURE);
        }

    }

    private ClientHello clientHello;
}
