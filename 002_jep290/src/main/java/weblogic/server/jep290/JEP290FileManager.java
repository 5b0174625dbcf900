package weblogic.server.jep290;

import java.io.IOException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.utils.io.oif.FilterFileHelper;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

/** Keeps the filter's allow-lists equal to the filter file. */
final class JEP290FileManager {

    private static final DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugAllowList");
    private static final JEP290FileManager instance = new JEP290FileManager();

    private final Timer timer = new Timer(true);
    private TimerTask pollTask = null;
    private long loadedCheckSum = -1;

    static JEP290FileManager getInstance() {
        return instance;
    }

    /**
     * Loads the file now, then checks it every pollInterval seconds (0 or less: no polling). A new
     * call replaces the previous schedule.
     */
    synchronized void initialize(long pollInterval) throws IOException {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        loadedCheckSum = -1;
        checkFile();
        if (pollInterval > 0) {
            pollTask = new TimerTask() {
                public void run() {
                    try {
                        checkFile();
                    } catch (Exception e) {
                        if (debugLogger.isDebugEnabled()) {
                            debugLogger.debug("JEP290FileManager - Exception during file check " + e);
                        }
                    }
                }
            };
            timer.schedule(pollTask, pollInterval * 1000, pollInterval * 1000);
        }
    }

    /** Reloads both scopes into the filter when the file's checksum has changed since the last load. */
    synchronized void checkFile() throws IOException {
        String fileLocation = WebLogicObjectInputFilter.getPropFileLocation();
        long sum = FilterFileHelper.getFileCheckSum(fileLocation);
        if (sum == loadedCheckSum) {
            return;
        }
        Properties props = FilterFileHelper.checkSerialPropFileExists(fileLocation) ? FilterFileHelper.loadProperties(fileLocation) : new Properties();
        WebLogicObjectInputFilter.setAllowList(WebLogicObjectInputFilter.Scope.WEBLOGIC, props.getProperty(WebLogicObjectInputFilter.getSerialFilterProperty()));
        WebLogicObjectInputFilter.setAllowList(WebLogicObjectInputFilter.Scope.GLOBAL, props.getProperty(WebLogicObjectInputFilter.getSerialGlobalFilterProperty()));
        loadedCheckSum = sum;
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("JEP290FileManager - filter file loaded: " + props);
        }
    }
}
