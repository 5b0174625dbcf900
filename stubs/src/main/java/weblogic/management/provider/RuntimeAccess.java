// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.management.provider;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.ServerMBean;

/** This server's view of the domain, built by the host at boot. */
public class RuntimeAccess {
    private final DomainMBean domain;
    private final ServerMBean server;
    private final String serverName;
    private final String adminServerName;

    public RuntimeAccess(DomainMBean domain, ServerMBean server, String serverName, String adminServerName) {
        this.domain = domain;
        this.server = server;
        this.serverName = serverName;
        this.adminServerName = adminServerName;
    }

    public DomainMBean getDomain() {
        return domain;
    }

    public ServerMBean getServer() {
        return server;
    }

    public String getServerName() {
        return serverName;
    }

    public String getAdminServerName() {
        return adminServerName;
    }

    public boolean isAdminServer() {
        return serverName.equals(adminServerName);
    }
}
