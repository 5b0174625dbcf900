// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.management.configuration;

import weblogic.descriptor.DescriptorBean;

/** The domain's allow-list settings. The setters are the host's; each fires an update. */
public class AllowListMBean extends DescriptorBean {
    private volatile boolean allowListRecordingEnabled;
    private volatile String allowListViolationAction = "deny";
    private volatile long serialPropFilePollingInterval;

    public boolean isAllowListRecordingEnabled() {
        return allowListRecordingEnabled;
    }

    public void setAllowListRecordingEnabled(boolean enabled) {
        allowListRecordingEnabled = enabled;
        fireUpdate("AllowListRecordingEnabled");
    }

    public String getAllowListViolationAction() {
        return allowListViolationAction;
    }

    public void setAllowListViolationAction(String action) {
        allowListViolationAction = action;
        fireUpdate("AllowListViolationAction");
    }

    /** In seconds; 0 loads the filter file once and does not poll. */
    public long getSerialPropFilePollingInterval() {
        return serialPropFilePollingInterval;
    }

    public void setSerialPropFilePollingInterval(long seconds) {
        serialPropFilePollingInterval = seconds;
        fireUpdate("SerialPropFilePollingInterval");
    }
}
