// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.utils.io.oif;

public interface MessageLogger {
    void logDeniedMessage(String deniedMessage);
}
