// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.protocol;

public final class ConnectMonitorFactory {
    private static final ConnectMonitor connectMonitor = new ConnectMonitor();

    private ConnectMonitorFactory() {
    }

    public static ConnectMonitor getConnectMonitor() {
        return connectMonitor;
    }
}
