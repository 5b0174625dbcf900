/*
 * Chooses the protocol version for a received ClientHello and hands the handshake to the TLS 1.2
 * or TLS 1.3 server path. run stores the negotiated version and its code in the shared handshake
 * state and installs a listener only if none is set. It then runs the matching task with the same
 * ClientHello.
 */
package com.rsa.sslj.handshake;

import java.util.List;

public class ServerVersionNegotiationTask
  extends HandshakeBase
{
  private ClientHello clientHello;
  
  public ServerVersionNegotiationTask(HandshakeContext state, RecordLayer recordLayer, SSLContextImpl context, ClientHello clientHello)
  {
    super(state, recordLayer, context);
    this.clientHello = clientHello;
  }
  
  @Override
  public void run()
  {
    // The version must be stored before the listener and the next task are chosen, since both
    // branch on it.
    this.state.setNegotiatedVersion(negotiateVersion(this.state.getEnabledVersions(), this.clientHello));
    this.state.setNegotiatedVersionCode(this.state.getNegotiatedVersion().getCode());
    // Any negotiated version other than TLS 1.2 takes the TLS 1.3 task.
    if (this.state.getNegotiatedVersion() == ProtocolVersion.TLS_1_2)
    {
      if (this.state.getHandshakeListener() == null) {
        this.state.setHandshakeListener(new ClientHelloContext());
      }
      TaskEngine.runTask(new RecvClientHelloTask(this.clientHello), this.state, this.config, this.session);
    }
    else
    {
      if (this.state.getHandshakeListener() == null) {
        this.state.setHandshakeListener(new ServerHandshakeState());
      }
      TaskEngine.runTask(new Tls13ServerStartHandshakeTask(this.clientHello), this.state, this.config, this.session);
    }
  }
  
  private static ProtocolVersion negotiateVersion(List<ProtocolVersion> localVersions, ClientHello clientHello)
  {
    ClientSupportedVersionsExtension ext = (ClientSupportedVersionsExtension)clientHello.loadExtension(TlsExtensionType.SUPPORTED_VERSIONS.getCode());
    // A ClientHello without supported_versions always yields TLS 1.2, without a check against the
    // enabled list.
    if (ext == null) {
      return ProtocolVersion.TLS_1_2;
    }
    // the first client version the server also supports wins
    for (int i = 0; i < ext.getVersions().size(); i++)
    {
      ProtocolVersion remote = ext.getVersions().get(i);
      if (localVersions.contains(remote)) {
        return remote;
      }
    }
    // None of the client's versions is enabled locally, so the handshake fails here.
    throw new AlertException("Server cannot negotiate down to client protocol.", AlertDescription.HANDSHAKE_FAILURE);
  }
}
