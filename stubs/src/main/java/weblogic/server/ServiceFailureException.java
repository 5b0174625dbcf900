// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.server;

public class ServiceFailureException extends Exception {
    public ServiceFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
