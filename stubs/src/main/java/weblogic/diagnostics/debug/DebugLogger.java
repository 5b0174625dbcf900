// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.diagnostics.debug;

/** Debug output goes to stderr when the system property of the logger's name is true. */
public final class DebugLogger {
    private final String name;

    private DebugLogger(String name) {
        this.name = name;
    }

    public static DebugLogger getDebugLogger(String name) {
        return new DebugLogger(name);
    }

    public boolean isDebugEnabled() {
        return Boolean.getBoolean(name);
    }

    public void debug(String message) {
        System.err.println("<" + name + "> " + message);
    }
}
