// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.management.configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import weblogic.descriptor.DescriptorBean;

public class ServerMBean extends DescriptorBean {
    private final List<NetworkAccessPointMBean> networkAccessPoints = new CopyOnWriteArrayList<NetworkAccessPointMBean>();

    public NetworkAccessPointMBean[] getNetworkAccessPoints() {
        return networkAccessPoints.toArray(new NetworkAccessPointMBean[0]);
    }

    /** Host side: adding an access point is an update of the server bean. */
    public void addNetworkAccessPoint(NetworkAccessPointMBean networkAccessPoint) {
        networkAccessPoints.add(networkAccessPoint);
        fireUpdate("NetworkAccessPoints");
    }
}
