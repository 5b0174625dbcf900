/*
 * Processes the server's EncryptedExtensions on the client. It validates the list against the
 * entries the client sent, records each extension in the handshake context and acts on a few
 * types. Supported groups are saved in the client handshake state, and a server_name reply is only
 * logged. A max_fragment_length or record_size_limit extension sets the record layer's write
 * fragment size. Those two size extensions may not appear together.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.util.List;

import javax.net.ssl.SSLException;

public class RecvEncryptedExtensionsTask extends HandshakeAdapter {

    private EncryptedExtensions encryptedExtensions;

    public RecvEncryptedExtensionsTask(EncryptedExtensions encryptedExtensions) {
        this.encryptedExtensions = encryptedExtensions;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Client RecvEncryptedExtensionsTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13ClientHandshakeState c = (Tls13ClientHandshakeState) context.getHandshakeListener();
        List<TlsExtension> extensions = this.encryptedExtensions.getExtensions();
        // Validation runs before any extension is stored, so a list rejected here adds nothing to
        // the context.
        ExtensionValidator.validateResponse(context.getSortedEntries(),
                extensions,
                ExtensionValidator.ServerMessageType.EE);
        for (TlsExtension extension : extensions) {
            // Each extension is stored before its type is checked, so if both size extensions come
            // in one list, findEntry on the second one finds the first.
            context.addEntry(extension);
            if (extension.getExtensionType() == TlsExtensionType.SUPPORTED_GROUPS) {
                c.setSupportedGroups(((SupportedGroupsExtension) extension).getGroups());
            } else if (extension.getExtensionType() == TlsExtensionType.SERVER_NAME) {
                EmptyServerNameExtension sni = (EmptyServerNameExtension) extension;
                if (Debug.isSsl()) {
                    Debug.println("Received SNI extension from server: "
                            + (sni.getServerNames() == null ? "empty" : "not empty"));
                }
            } else if (extension.getExtensionType() == TlsExtensionType.MAX_FRAGMENT_LENGTH) {
                if (context.findEntry(TlsExtensionType.RECORD_SIZE_LIMIT) != null) {
                    throw new AlertException(new SSLException("Max Fragment Length and Record Size Limit extension both present"), AlertDescription.ILLEGAL_PARAMETER);
                }
                TlsMaxFragmentLengthExtension ext = (TlsMaxFragmentLengthExtension) extension;
                // The server must echo exactly the length code the client configured; any other
                // code is rejected.
                if (SecurityProperties.getClientMaxFragmentLength() != ext.getLengthCode()) {
                    throw new AlertException(new SSLException("Max fragment length response from server did not match what was requested"), AlertDescription.ILLEGAL_PARAMETER);
                }
                recordLayer.setWriteFragmentSize(ext.getMaxFragmentLength());
            } else if (extension.getExtensionType() == TlsExtensionType.RECORD_SIZE_LIMIT) {
                if (context.findEntry(TlsExtensionType.MAX_FRAGMENT_LENGTH) != null) {
                    throw new AlertException(new SSLException("Max Fragment Length and Record Size Limit extension both present"), AlertDescription.ILLEGAL_PARAMETER);
                }
                TlsRecordSizeLimitExtension ext = (TlsRecordSizeLimitExtension) extension;
                // The record size limit value is used directly as the write fragment size.
                recordLayer.setWriteFragmentSize(ext.getRecordSizeLimit());
            }
        }
    }

}
