package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

public class ServerSniExtensionTask
  extends HandshakeAdapter
{
  private final ProtocolVersion protocolVersion;
  
  public ServerSniExtensionTask(ProtocolVersion protocolVersion)
  {
    this.protocolVersion = protocolVersion;
  }
  
  @Override
  public String getName()
  {
    return "Server SetSNIExtensionTask";
  }
  
  @Override
  public void execute(HandshakeContext state, RecordLayer recordLayer, SSLContextImpl context)
  {
    // Without a matched server name there is nothing to log, so the task adds no extension.
    if (state.getMatchedServerName() == null) {
      return;
    }
    selectSniCertificate(state);
    // The flag may also have been set before this task ran, which adds the empty extension too.
    if (state.isServerNameAccepted())
    {
      EmptyServerNameExtension e = new EmptyServerNameExtension();
      e.addExtension(this.protocolVersion);
      
      state.addEntry(e);
    }
  }
  
  /**
   * Sets the accepted flag only when the chosen credential has a certificate. Otherwise the
   * flag stays as it was and the miss is only logged.
   */
  private static void selectSniCertificate(HandshakeContext state)
  {
    if ((state.getCredential() != null) && (state.getCredential().getCertificate() != null))
    {
      state.setServerNameAccepted(true);
      if (Debug.isSsl()) {
        Debug.println("Certificate found for matched SNI server name: " + state.getMatchedServerName().getHostname());
      }
    }
    else
    {
      if (Debug.isSsl()) {
        Debug.println("No certificate was found for matched SNI server name: " + state.getMatchedServerName().getHostname());
      }
    }
  }
}
