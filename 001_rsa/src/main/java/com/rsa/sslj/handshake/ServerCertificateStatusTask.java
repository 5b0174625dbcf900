/*
 * A server handshake step that sends a CertificateStatus message carrying the OCSP staple stored
 * on the client-hello context, and sends nothing when no staple is stored.
 */
package com.rsa.sslj.handshake;

/**
 * 
 * Server side handshake task that sends a CertificateStatus message if a status reply is available.
 *
 */
public class ServerCertificateStatusTask extends HandshakeAdapter {

	@Override
	public String getName() {
		return "TLS 1.2 Server SendCertificateStatusTask";
	}

	@Override
	public void execute(HandshakeContext context, RecordLayer recordLayer, final SSLContextImpl contextImpl) {
		// The cast requires the handshake listener to be a ClientHelloContext; any other type
		// throws ClassCastException.
		byte[] stapleReply = ((ClientHelloContext) context.getHandshakeListener()).getOcspStaple();
		if (stapleReply != null) {
			// Send CertificateStatus
			HandshakeUtil.sendHandshake(new CertificateStatusMessage(stapleReply),
					context, recordLayer);
		}	
	}

}
