// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.descriptor;

public interface BeanUpdateListener {
    void activateUpdate(BeanUpdateEvent event);
}
