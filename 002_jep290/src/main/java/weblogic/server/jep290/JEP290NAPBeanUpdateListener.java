package weblogic.server.jep290;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.diagnostics.debug.DebugLogger;

/** A change of the server or of one of its network access points may change the route to the admin server. */
final class JEP290NAPBeanUpdateListener implements BeanUpdateListener {

    private static final DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugAllowList");

    public void activateUpdate(BeanUpdateEvent event) {
        try {
            JEP290BroadcasterClient.getInstance().initJEP290Handler(true);
        } catch (Exception e) {
            if (debugLogger.isDebugEnabled()) {
                debugLogger.debug("JEP290NAPBeanUpdateListener - Exception during update " + e);
            }
        }
    }
}
