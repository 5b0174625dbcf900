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
  public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext)
  {
    // Without a matched server name there is nothing to log, so the task adds no extension.
    if (context.getMatchedServerName() == null) {
      return;
    }
    selectSniCertificate(context);
    // The flag may also have been set before this task ran, which adds the empty extension too.
    if (context.isServerNameAccepted())
    {
      EmptyServerNameExtension e = new EmptyServerNameExtension();
      e.setVersion(this.protocolVersion);
      
      context.addEntry(e);
    }
  }
  
  /**
   * Sets the accepted flag only when the chosen credential has a certificate. Otherwise the
   * flag stays as it was and the miss is only logged.
   */
  private static void selectSniCertificate(HandshakeContext context)
  {
    if ((context.getCredential() != null) && (context.getCredential().getCertificate() != null))
    {
      context.setServerNameAccepted(true);
      if (Debug.isSsl()) {
        Debug.println("Certificate found for matched SNI server name: " + context.getMatchedServerName().getHostname());
      }
    }
    else
    {
      if (Debug.isSsl()) {
        Debug.println("No certificate was found for matched SNI server name: " + context.getMatchedServerName().getHostname());
      }
    }
  }
}
