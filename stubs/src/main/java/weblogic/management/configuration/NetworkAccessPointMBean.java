// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.management.configuration;

import weblogic.descriptor.DescriptorBean;

public class NetworkAccessPointMBean extends DescriptorBean {
}
