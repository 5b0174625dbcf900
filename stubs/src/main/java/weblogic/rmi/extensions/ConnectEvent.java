// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.rmi.extensions;

public class ConnectEvent {
    private final String serverName;

    public ConnectEvent(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }
}
