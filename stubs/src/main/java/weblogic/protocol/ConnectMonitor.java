// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.protocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import weblogic.rmi.extensions.ConnectEvent;
import weblogic.rmi.extensions.ConnectListener;

public class ConnectMonitor {
    private final List<ConnectListener> listeners = new CopyOnWriteArrayList<ConnectListener>();

    public void addConnectListener(ConnectListener listener) {
        listeners.add(listener);
    }

    /** Host side: a server has connected to this one. */
    public void fireConnect(String serverName) {
        ConnectEvent event = new ConnectEvent(serverName);
        for (ConnectListener listener : listeners) {
            listener.onConnect(event);
        }
    }
}
