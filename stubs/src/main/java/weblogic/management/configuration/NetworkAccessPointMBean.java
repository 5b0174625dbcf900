// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.management.configuration;

import weblogic.descriptor.DescriptorBean;

public class NetworkAccessPointMBean extends DescriptorBean {
    private volatile int listenPort;

    public int getListenPort() {
        return listenPort;
    }

    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
        fireUpdate("ListenPort");
    }
}
