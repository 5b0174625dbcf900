// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.management.configuration;

public class DomainMBean {
    private final AllowListMBean allowList = new AllowListMBean();

    public AllowListMBean getAllowList() {
        return allowList;
    }
}
