// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.descriptor;

public class BeanUpdateEvent {
    private final DescriptorBean sourceBean;
    private final String propertyName;

    public BeanUpdateEvent(DescriptorBean sourceBean, String propertyName) {
        this.sourceBean = sourceBean;
        this.propertyName = propertyName;
    }

    public DescriptorBean getSourceBean() {
        return sourceBean;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
