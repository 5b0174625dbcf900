// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.protocol;

import weblogic.rmi.extensions.ConnectListener;

public class ConnectMonitor {
    /** No other server connects in this stand-in, so the listener is never called. */
    public void addConnectListener(ConnectListener listener) {
    }
}
