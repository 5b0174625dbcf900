// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.kernel;

public final class T3Srvr2Logger {
    private T3Srvr2Logger() {
    }

    public static void logFilterDenied(String message) {
        System.err.println("<FilterDenied> " + message);
    }
}
