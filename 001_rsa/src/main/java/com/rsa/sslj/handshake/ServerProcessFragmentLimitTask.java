/*
 * TLS 1.3 server task that reads the client's record_size_limit and max_fragment_length
 * extensions. It sets the record layer's write fragment size from whichever one is present and
 * adds the server's answer to the context's entries. The two extensions together are rejected.
 * Neither present leaves the write size unchanged.
 */
package com.rsa.sslj.handshake;

import javax.net.ssl.SSLException;

/**
 * Applies the client's record_size_limit or max_fragment_length to the write side and adds the
 * server's answer to the extensions.
 */
public class ServerProcessFragmentLimitTask extends HandshakeAdapter {

    private final Tls13ClientHello clientHello;

    public ServerProcessFragmentLimitTask(Tls13ClientHello clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server ProcessFragmentLimitTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        TlsMaxFragmentLengthExtension maxFragmentLength = (TlsMaxFragmentLengthExtension) this.clientHello
                .loadExtension(TlsExtensionType.MAX_FRAGMENT_LENGTH.getCode());
        TlsRecordSizeLimitExtension recordSizeLimit = (TlsRecordSizeLimitExtension) this.clientHello
                .loadExtension(TlsExtensionType.RECORD_SIZE_LIMIT.getCode());
        // Both together end the handshake with an illegal_parameter alert.
        if (maxFragmentLength != null && recordSizeLimit != null) {
            throw new AlertException(new SSLException("Max Fragment Length and Record Size Limit extension both present"), AlertDescription.ILLEGAL_PARAMETER);
        }
        if (recordSizeLimit != null) {
            // The client's limit bounds the records the server writes. What the server accepts on
            // reads is not changed here.
            recordLayer.setWriteFragmentSize(recordSizeLimit.getRecordSizeLimit());
            // The server advertises its own limit only when the property is on. The client's limit
            // is applied either way.
            if (SecurityProperties.isServerRecordSizeLimitEnabled()) {
                context.addEntry(new TlsRecordSizeLimitExtension(SecurityProperties.getServerRecordSizeLimit()));
            }
        } else if (maxFragmentLength != null) {
            // The accepted length is echoed back, in EncryptedExtensions as TLS 1.3 requires.
            maxFragmentLength.setVersion(ProtocolVersion.TLS_1_3);
            // The client's own extension object is changed and reused as the answer.
            context.addEntry(maxFragmentLength);
            recordLayer.setWriteFragmentSize(maxFragmentLength.getMaxFragmentLength());
        }
    }
}
