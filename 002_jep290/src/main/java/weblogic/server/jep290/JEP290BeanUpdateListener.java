/*
 * Reacts to updates of the allow-list configuration bean by pushing its settings into the object
 * input filter and into the recording in JEP290Service. A change of the polling interval is
 * handled on its own. Any other change reapplies recording on or off as a whole, so the outcome
 * follows the bean's current state rather than which property changed. Exceptions are caught and
 * only logged at debug level, so steps that ran before a failure stay in effect.
 */
package weblogic.server.jep290;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.diagnostics.debug.DebugLogger;
import weblogic.management.configuration.AllowListMBean;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

/**
 * Applies a change of the allow-list settings as start() does: recording on sets the action to
 * "ignore" and runs the recording timer; recording off applies the configured violation action and
 * cancels the timer. A new polling interval restarts the file manager.
 */
final class JEP290BeanUpdateListener implements BeanUpdateListener {

    /**
     * Uses the same debug category as the other allow-list classes.
     */
    private static final DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugAllowList");

    public void activateUpdate(BeanUpdateEvent event) {
        try {
            // A source bean of any other type throws ClassCastException, which is caught and
            // logged below.
            AllowListMBean allowListMBean = (AllowListMBean) event.getSourceBean();
            if ("SerialPropFilePollingInterval".equals(event.getPropertyName())) {
                // A change of interval leaves the recording state as it is.
                JEP290FileManager.getInstance().initialize(allowListMBean.getSerialPropFilePollingInterval());
            }
            else if (allowListMBean.isAllowListRecordingEnabled()) {
                // A new recording run starts from the filter file, as start() does, and sends every
                // aggregated class again.
                if ("AllowListRecordingEnabled".equals(event.getPropertyName())) {
                    JEP290Service.clearLists();
                    JEP290Service.initializeRecordedClasses();
                }
                WebLogicObjectInputFilter.setAllowListRecordingEnabled(true);
                WebLogicObjectInputFilter.setAllowListViolationAction("ignore");
                // Excludes are read from the file again on every update, so rejections added to
                // the file since then keep those classes out of the aggregate.
                JEP290AggregateHelper.setExcludePackages(WebLogicObjectInputFilter.Scope.WEBLOGIC);
                JEP290AggregateHelper.setExcludePackages(WebLogicObjectInputFilter.Scope.GLOBAL);
                JEP290Service.scheduleRecordingTimerTask();
            }
            else {
                WebLogicObjectInputFilter.setAllowListRecordingEnabled(false);
                // Restores the violation action configured on the bean, in place of "ignore".
                WebLogicObjectInputFilter.setAllowListViolationAction(allowListMBean.getAllowListViolationAction());
                JEP290Service.cancelRecordingTimerTask();
            }
        } catch (Exception e) {
            // The failure is swallowed, so the caller of activateUpdate never sees it.
            if (debugLogger.isDebugEnabled()) {
                debugLogger.debug("JEP290BeanUpdateListener - Exception during update " + e);
            }
        }
    }
}
