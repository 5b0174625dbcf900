// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.server;

public interface ServerService {
    void start() throws ServiceFailureException;

    void stop() throws ServiceFailureException;
}
