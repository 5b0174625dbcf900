/*
 * Links each server to the admin server's Handler. initJEP290Handler sets the link, broadcast
 * pushes recorded classes through it into the admin's filter file, and fileChanged fetches the
 * admin's properties when the caller's checksum is stale. Each call reads the volatile link once
 * into a local, so a concurrent reconnect cannot change it between the null check and its use.
 * Until initJEP290Handler finds a handler, broadcast and fileChanged do nothing.
 */
package weblogic.server.jep290;

import java.io.IOException;
import java.security.AccessController;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.management.provider.ManagementService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.utils.io.oif.FilterFileHelper;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

/**
 * Every server sends its newly recorded classes to the admin server's handler, which merges them
 * into the admin's filter file. A non-admin server pulls the admin's file whenever its own
 * checksum differs, so every file converges on the admin's. In one process the admin's handler is
 * found in a static slot.
 */
final class JEP290BroadcasterClient {

    /**
     * The kernel identity is what lets the code ask the runtime whether this is the admin server.
     */
    private static final AuthenticatedSubject kernelId = AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
    private static final DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugAllowList");
    /**
     * The single instance that all callers share.
     */
    private static final JEP290BroadcasterClient instance = new JEP290BroadcasterClient();

    /**
     * Static, so it is shared across the process; the admin's initJEP290Handler sets it.
     */
    private static volatile Handler published = null;
    private volatile Handler handler = null;

    static JEP290BroadcasterClient getInstance() {
        return instance;
    }

    /** Where the admin server's handler is found. */
    static void publish(Handler adminHandler) {
        published = adminHandler;
    }

    /**
     * The admin server creates and publishes its handler over its own filter file. Another server
     * takes the published handler, again when reconnect is true. With none found, the link stays
     * null until a later call.
     */
    synchronized void initJEP290Handler(boolean reconnect) {
        if (ManagementService.getRuntimeAccess(kernelId).isAdminServer()) {
            String fileLocation = WebLogicObjectInputFilter.getPropFileLocation();
            // A new handler is made only when there is none or the file location has changed, so
            // repeated calls keep the same published handler.
            if (handler == null || !Objects.equals(handler.fileLocation, fileLocation)) {
                handler = new Handler(fileLocation);
                publish(handler);
            }
            return;
        }
        if (handler == null || reconnect) {
            // Takes whatever is published at this moment, which is null if the admin has not
            // initialized yet; without reconnect, an existing link is kept even after a newer
            // handler is published.
            handler = published;
        }
        if (handler == null && debugLogger.isDebugEnabled()) {
            debugLogger.debug("JEP290BroadcasterClient - no admin server handler found.");
        }
    }

    /** Either list may be null. Without a link to the admin server the classes are dropped. */
    void broadcast(List<String> serialClasses, List<String> globalClasses) throws IOException {
        Handler link = handler;
        if (link == null) {
            if (debugLogger.isDebugEnabled()) {
                debugLogger.debug("JEP290BroadcasterClient - no admin server handler, dropped: " + serialClasses + " " + globalClasses);
            }
            return;
        }
        link.receive(serialClasses, globalClasses);
    }

    /** The admin server's filter properties when its file's checksum differs from checkSum, else null. */
    Properties fileChanged(long checkSum) throws IOException {
        Handler link = handler;
        // Null both when there is no link and when the file is unchanged; the caller cannot tell
        // the two apart.
        return link == null ? null : link.fileChanged(checkSum);
    }

    /** The admin server's side, over the admin's filter file. */
    static final class Handler {
        private final String fileLocation;

        Handler(String fileLocation) {
            this.fileLocation = fileLocation;
        }

        void receive(List<String> serialClasses, List<String> globalClasses) throws IOException {
            // The merge into the admin's file is left to JEP290FilterHelper.
            JEP290FilterHelper.getInstance().addClasses(fileLocation, serialClasses, globalClasses);
        }

        Properties fileChanged(long checkSum) throws IOException {
            // A missing admin file also gives null, so the caller keeps its own file.
            if (!FilterFileHelper.checkSerialPropFileExists(fileLocation) || FilterFileHelper.getFileCheckSum(fileLocation) == checkSum) {
                return null;
            }
            return FilterFileHelper.loadProperties(fileLocation);
        }
    }
}
