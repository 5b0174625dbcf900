// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.descriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A configuration bean: each host-side setter tells the listeners after storing its value. */
public abstract class DescriptorBean {
    private final List<BeanUpdateListener> listeners = new CopyOnWriteArrayList<BeanUpdateListener>();

    public void addBeanUpdateListener(BeanUpdateListener listener) {
        listeners.add(listener);
    }

    protected void fireUpdate(String propertyName) {
        BeanUpdateEvent event = new BeanUpdateEvent(this, propertyName);
        for (BeanUpdateListener listener : listeners) {
            listener.activateUpdate(event);
        }
    }
}
