/*
 * Screens an incoming ClientHello before the server processes it. It decides whether a
 * renegotiation is allowed at all and checks secure renegotiation signalling through
 * checkRenegotiationInfo. Only then does it queue ProcessClientHelloTask. The isInitialHandshake
 * and isSecureRenegotiationSupported flags carry state from one hello to the next.
 */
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
        // This is reset at the start of every hello, before any check can return early.
        context.setSecureRenegotiation(false);
        // Without isInitialHandshake, the hello is refused unless the layer allows unsafe
        // renegotiation, and again after the check unless isSecureRenegotiationSupported. Both refusals
        // only warn and queue no task.
        if (!context.isInitialHandshake()
                && !layer.isAllowUnsafeRenegotiation()) {
            // warning-level no_renegotiation alert
            layer.sendAlert(AlertDescription.LEVEL_WARNING, AlertDescription.NO_RENEGOTIATION);
            return;
        }
        // This must run before the second renegotiation test, because it can set
        // isSecureRenegotiationSupported from the extension or the SCSV.
        checkRenegotiationInfo(context, clientHello);

        if (!context.isInitialHandshake() && !context.isSecureRenegotiationSupported()) {
            layer.sendAlert(AlertDescription.LEVEL_WARNING, AlertDescription.NO_RENEGOTIATION);
            return;
        }
        // Once one hello passes, every later hello on this context is treated as a renegotiation.
        context.setInitialHandshake(false);

        // Processing is queued rather than run here, so it happens only after all renegotiation
        // checks have passed.
        this.queue.addIfReady(new ProcessClientHelloTask(clientHello));
    }

    /**
     * The renegotiation_info data must equal getClientVerifyData, and sending it or the SCSV
     * sets isSecureRenegotiationSupported. With isInitialHandshake, one of the two is required.
     * Without it, the extension is required once isSecureRenegotiationSupported was set, and the SCSV is
     * refused. Every failure is alert 40.
     */
    private static void checkRenegotiationInfo(HandshakeContext context, ClientHello clientHello) {
        RenegotiationInfoExtension extension = (RenegotiationInfoExtension) clientHello
                .loadExtension(TlsExtensionType.RENEGOTIATION_INFO.getCode());
        // On a renegotiation this extension is accepted only if secure renegotiation was set up
        // before.
        if (extension != null) {
            if (!context.isInitialHandshake() && !context.isSecureRenegotiationSupported()) {
                throw new AlertException(
                        "Legacy renegotiation handshake failed due to client supplying unexpected renegotiation_info extension",
                        AlertDescription.HANDSHAKE_FAILURE);
            }
            context.setSecureRenegotiationSupported(true);
            // The value must equal the client verify_data that RecvFinishedTask saved from the
            // previous handshake.
            if (!Arrays.equals(extension.getData(), context.getClientVerifyData())) {
                throw new AlertException("Received renegotiation_info extension with incorrect value",
                        AlertDescription.HANDSHAKE_FAILURE);
            } 
            if (Debug.isPacket()) {
                Debug.println("Received valid renegotiation_info extension from client");
            }
        } else if (!context.isInitialHandshake() && context.isSecureRenegotiationSupported()) {
            throw new AlertException(
                    "Secure renegotiation handshake failed due to client not supplying required renegotiation_info extension",
                    AlertDescription.HANDSHAKE_FAILURE);
        }
        // check scsv here
        if (clientHello.isSecureRenegotiation()) {
            if (!context.isInitialHandshake()) {
                throw new AlertException("Renegotiation handshake failed due to client supplying TLS_RENEGO_PROTECTION_REQUEST SCSV",
                        AlertDescription.HANDSHAKE_FAILURE);
            }
            if (Debug.isPacket())
                Debug.println("Received TLS_RENEGO_PROTECTION_REQUEST SCSV from client");

            context.setSecureRenegotiationSupported(true);
        }

        // By this point, a first handshake must have set the flag from either the extension or the
        // SCSV.
        if (context.isInitialHandshake() && !context.isSecureRenegotiationSupported()) {
            if (Debug.isPacket())
                Debug.println("Initial handshake failed due to client not supplying required renegotiation_info extension or TLS_RENEGO_PROTECTION_REQUEST SCSV");
            throw new AlertException("Initial handshake failed due to client not supplying required renegotiation_info extension or TLS_RENEGO_PROTECTION_REQUEST SCSV",
                    AlertDescription.HANDSHAKE_FAILURE);
        }

    }

    private ClientHello clientHello;
}
