/*
 * Sets up WebLogic's deserialization filtering when HK2 starts this service at run level 10. start
 * reads the domain's AllowList bean and the server's config, registers update listeners, and
 * connects the broadcaster client, which is re-initialized whenever the admin server reconnects.
 * It then initializes the filter file manager and installs a permission checker and a
 * denied-message logger into WebLogicObjectInputFilter. With recording enabled, a daemon timer
 * repeatedly aggregates recorded class names, broadcasts only names not sent before, and on
 * managed servers writes any properties the client returns to the filter file. The static lists,
 * the timer task and the client are shared by the timer thread, stop, and clearLists.
 */
package weblogic.server.jep290;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;
import javax.inject.Named;

import org.glassfish.hk2.runlevel.RunLevel;
import org.jvnet.hk2.annotations.Service;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.kernel.T3Srvr2Logger;
import weblogic.management.configuration.AllowListMBean;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.NetworkAccessPointMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.protocol.ConnectMonitorFactory;
import weblogic.rmi.extensions.ConnectEvent;
import weblogic.rmi.extensions.ConnectListener;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;
import weblogic.server.AbstractServerService;
import weblogic.server.ServerService;
import weblogic.server.ServiceFailureException;
import weblogic.utils.io.oif.FilterFileHelper;
import weblogic.utils.io.oif.MessageLogger;
import weblogic.utils.io.oif.PermissionChecker;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

@Service
@Named
@RunLevel(10)
public final class JEP290Service extends AbstractServerService {

    /**
     * Injecting these two services means HK2 must create naming and security before this service
     * starts; the fields are not read anywhere in this class.
     */
    @Inject
    @Named("NamingService")
    private ServerService dependencyOnNamingService;

    @Inject
    @Named("SecurityService")
    private ServerService dependencyOnSecurityService;


    /**
     * Kernel identity, obtained once and used in start and in the connect listener to look up the
     * runtime configuration.
     */
    private static final AuthenticatedSubject kernelId = AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
    private static String serverName = null;
    private static JEP290BroadcasterClient client = null;
    /**
     * Default period in milliseconds between recording ticks.
     */
    private static int SENDER_DATA_INTERVAL = 10000;
    /**
     * start replaces this with the filter's configured interval unless that value is 0. The value
     * is read only when a task is scheduled, so a task that is already running keeps its old
     * period.
     */
    private static int recordedSenderInterval = SENDER_DATA_INTERVAL;

    /**
     * Names recorded so far, per scope, accumulated on every tick and cleared only by clearLists.
     */
    private static ArrayList<String> serialClasses = new ArrayList<String>();
    private static ArrayList<String> globalClasses = new ArrayList<String>();
    /**
     * Names already broadcast, per scope; getNewList consults these so that each name is sent
     * once.
     */
    private static ArrayList<String> serialSentClasses = new ArrayList<String>();
    private static ArrayList<String> globalSentClasses = new ArrayList<String>();

    /**
     * A daemon timer, so pending recording runs do not keep the JVM alive. Cancelling a task
     * leaves the timer usable for the next scheduled task.
     */
    private static Timer timer = new Timer(true);
    private static TimerTask recordingTimerTask = null;

    /**
     * Makes writes of the filter properties file from this class run one at a time.
     */
    private static Object jep290WriteLock = new Object();

    private static JEP290FilterHelper jep290FilterHelper = JEP290FilterHelper.getInstance();
    /**
     * Decides whether a tick checks the filter file for changes (managed servers only) and whether
     * stop runs a final recording pass (admin server only).
     */
    private static boolean adminServer = false;
    /**
     * Checksum of the local filter properties file, passed to client.fileChanged on each
     * managed-server tick.
     */
    private static long checkSum = 0;


    private static final DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugAllowList");

    private JEP290FileManager jep290FileManager = JEP290FileManager.getInstance();

    /**
     * The installed check calls SecurityServiceManager.checkKernelPermission, so the filter's
     * permission checks depend on kernel permission.
     */
    private void setPermissionChecker() {
        PermissionChecker permissionCheckerImpl = new PermissionChecker() {
            public void check() {
                SecurityServiceManager.checkKernelPermission();
            }
        };
        WebLogicObjectInputFilter.setFilterPermissionChecks(permissionCheckerImpl);
    }

    /**
     * Routes the filter's denied-deserialization messages to T3Srvr2Logger.
     */
    private void setMessageLoggerImpl() {
        MessageLogger messageLoggerImpl = new MessageLogger() {
                public void logDeniedMessage(String deniedmsg){
                  // Log a denied message
                    T3Srvr2Logger.logFilterDenied(deniedmsg);
                }
            };
        WebLogicObjectInputFilter.setMessageLogger(messageLoggerImpl);
    }

    /**
     * Each of the three try blocks wraps any exception in ServiceFailureException, and listeners
     * registered before the failure stay registered. The client is set up before any recording
     * task is scheduled, because every tick calls it.
     */
    public synchronized void start() throws ServiceFailureException {
        if(debugLogger.isDebugEnabled()) {
            debugLogger.debug("JEP290 Service start called.");
        }

        int recordedSenderDataInterval =  WebLogicObjectInputFilter.getSerialRecordingSenderInterval();
        // For example, a configured interval of 5000 gives ticks every 5000 ms, while 0 keeps the
        // current value, which starts at 10000.
        recordedSenderInterval = (recordedSenderDataInterval != 0 ? recordedSenderDataInterval : recordedSenderInterval);

        RuntimeAccess config = ManagementService.getRuntimeAccess(kernelId);
        DomainMBean domainBean = config.getDomain();
        AllowListMBean allowListMBean = domainBean.getAllowList();


        // Updates to the domain's AllowList bean are delivered to JEP290BeanUpdateListener.
        allowListMBean.addBeanUpdateListener(new JEP290BeanUpdateListener());

        ServerMBean serverMBean = config.getServer();

        serverMBean.addBeanUpdateListener(new JEP290NAPBeanUpdateListener());

        NetworkAccessPointMBean[] networkAccessPointMBeans = serverMBean.getNetworkAccessPoints();

        // This loop covers only the access points that exist when start runs.
        for(int j = 0; j < networkAccessPointMBeans.length; j++) {
            networkAccessPointMBeans[j].addBeanUpdateListener(new JEP290NAPBeanUpdateListener());
        }
        // Set before the client and the timer task are used, because the ticks read adminServer.
        adminServer = config.isAdminServer();
        serverName = config.getServerName();

        if(debugLogger.isDebugEnabled()) {
            debugLogger.debug("ServerName is " + serverName + " AdminServer " + adminServer);
        }
        try {
            client = JEP290BroadcasterClient.getInstance();
            client.initJEP290Handler(false);
            ConnectMonitorFactory.getConnectMonitor().addConnectListener(new ConnectListener() {
                public void onConnect(ConnectEvent event) {
                   // We got a connect from one of the servers.  Check to see if it is from the admin server.
                   // If it is from the admin server then let's re-establish the channel
                   if(!event.getServerName().equals(ManagementService.getRuntimeAccess(kernelId).getAdminServerName())) {
                        return;
                    }
                    if(client == null) {
                        return;
                    }
                    client.initJEP290Handler(true);
                }
            });
        }
        catch (Exception e) {
            throw new ServiceFailureException(e.toString(), e);
        }

        try {
            // The AllowList bean's polling interval is passed to the file manager before the
            // filter hooks are installed.
            long pollInterval = allowListMBean.getSerialPropFilePollingInterval();
            jep290FileManager.initialize(pollInterval);
            setPermissionChecker();
            setMessageLoggerImpl();
        }
        catch(Exception ex) {
            throw new ServiceFailureException(ex.toString(), ex);
        }

        try {
            if(allowListMBean.isAllowListRecordingEnabled()) {
                WebLogicObjectInputFilter.setAllowListRecordingEnabled(true);
                // While recording, the violation action is "ignore", and both scopes get their
                // exclude packages set before any aggregation runs.
                WebLogicObjectInputFilter.setAllowListViolationAction("ignore");
                JEP290AggregateHelper.setExcludePackages(WebLogicObjectInputFilter.Scope.WEBLOGIC);
                JEP290AggregateHelper.setExcludePackages(WebLogicObjectInputFilter.Scope.GLOBAL);

                // Seeds the aggregate helper from the existing filter file. This has to happen
                // before scheduling, because the first tick runs with no delay.
                initializeRecordedClasses();

                if(debugLogger.isDebugEnabled()) {
                    debugLogger.debug("RecordingTimerTask scheduled.");
                }

                scheduleRecordingTimerTask();

                if(debugLogger.isDebugEnabled()) {
                    debugLogger.debug("RecordingTimerTask completed.");
                }
            }
            else {
                WebLogicObjectInputFilter.setAllowListRecordingEnabled(false);
                WebLogicObjectInputFilter.setAllowListViolationAction(allowListMBean.getAllowListViolationAction());
                // Removes any task left by an earlier start, so recording stops when it is turned
                // off.
                cancelRecordingTimerTask();
            }
        }
        catch (Exception e) {
            throw new ServiceFailureException(e.toString(), e);
        }

        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("JEP290 Service Started Successfully.");
        }
    }

    /**
     * The scheduled recording task is cancelled; start schedules a new one. On the admin server,
     * one last recording pass runs synchronously so classes recorded since the last tick are still
     * broadcast. Errors are only logged, so stop never fails.
     */
    public synchronized void stop() throws ServiceFailureException {
        try {
            cancelRecordingTimerTask();
            if(adminServer) {
                new RecordingTimerTask().run();
            }
        }
        catch (Exception e) {
            if(debugLogger.isDebugEnabled()) {
                debugLogger.debug("Exception during stop " + e);
            }
        }
    }

    /**
     * Does nothing if a task already exists, so repeated calls never create parallel ticks. A
     * cancelled TimerTask cannot be scheduled again, so a new instance is made here; it runs at
     * once and then every recordedSenderInterval ms, with fixed delay.
     */
    static synchronized void scheduleRecordingTimerTask() {
        if(recordingTimerTask == null) {
            recordingTimerTask = new RecordingTimerTask();
            timer.schedule(recordingTimerTask, 0, recordedSenderInterval);
        }
    }

    /**
     * Resetting the field to null lets the next schedule call create a fresh task. cancel does not
     * interrupt a run already in progress.
     */
    static synchronized void cancelRecordingTimerTask() {
        if(recordingTimerTask != null) {
            if(debugLogger.isDebugEnabled()) {
                debugLogger.debug("RecordingTimerTask is cancelled.");
            }
            recordingTimerTask.cancel();
        }
        recordingTimerTask = null;
    }

    private static class RecordingTimerTask extends TimerTask {
        /**
         * Newly recorded names are added to the accumulated lists, aggregated per scope, and
         * filtered down to unsent names by getNewList, then broadcast if either scope has any. For
         * example, if tick 1 aggregates [a.B, c.D] and tick 2 aggregates [a.B, c.D, e.F], tick 2
         * broadcasts only [e.F].
         */
        public void processRecordedClasses() throws Exception {
            client.initJEP290Handler(true);
            List serialFileClasses = null;
            List globalFileClasses = null;
            List newSerialList = null;
            List newGlobalList = null;

            if(debugLogger.isDebugEnabled()) {
                debugLogger.debug("RecordingTimerTask every  " +  recordedSenderInterval  + " ms.");
            }
            if(debugLogger.isDebugEnabled()) {
                debugLogger.debug("RecordingTimerTask Recorded classes - serialRecordedClasses: " + WebLogicObjectInputFilter.getSerialListRecordedClasses() + " globalRecordedClasses: " + WebLogicObjectInputFilter.getGlobalListRecordedClasses());
            }

            serialClasses.addAll(WebLogicObjectInputFilter.getSerialListRecordedClasses());
            globalClasses.addAll(WebLogicObjectInputFilter.getGlobalListRecordedClasses());

            // An empty scope skips aggregation, and its file list stays null.
            if(serialClasses != null && serialClasses.size() > 0) {
                serialFileClasses = JEP290AggregateHelper.aggregateClasses(serialClasses, WebLogicObjectInputFilter.Scope.WEBLOGIC);
            }

            if(globalClasses != null && globalClasses.size() > 0) {
                globalFileClasses = JEP290AggregateHelper.aggregateClasses(globalClasses, WebLogicObjectInputFilter.Scope.GLOBAL);
            }

            if(debugLogger.isDebugEnabled()) {
                debugLogger.debug("RecordingTimerTask - serialFileClasses: " + serialFileClasses + " globalFileClasses: " + globalFileClasses);
            }

            if(serialFileClasses != null && serialFileClasses.size() > 0) {
                newSerialList = getNewList(serialFileClasses, WebLogicObjectInputFilter.Scope.WEBLOGIC);
            }
            if(globalFileClasses != null && globalFileClasses.size() > 0) {
                newGlobalList = getNewList(globalFileClasses, WebLogicObjectInputFilter.Scope.GLOBAL);
            }

            // A scope with nothing new is passed to broadcast as null.
            if((newSerialList != null && newSerialList.size() > 0) || (newGlobalList != null && newGlobalList.size() > 0)) {
                if(debugLogger.isDebugEnabled()) {
                    debugLogger.debug("RecordingTimerTask Broadcasting - newSerialList: " + newSerialList + " newGlobalList: " + newGlobalList);
                }
                client.broadcast(newSerialList, newGlobalList);
            }

            if(!adminServer) {
                // Only managed servers send their file checksum; properties returned by the client
                // are written locally, and a null return means nothing is written.
                checkSum = FilterFileHelper.getFileCheckSum(WebLogicObjectInputFilter.getPropFileLocation());
                Properties props = client.fileChanged(checkSum);
                if(props != null) {
                    if(debugLogger.isDebugEnabled()) {
                        debugLogger.debug("RecordingTimerTask - Writing file props: " + props);
                    }
                    synchronized(jep290WriteLock) {
                        jep290FilterHelper.writeFileContent(props);
                    }
                }
            }
        }

        /**
         * Exceptions must not escape. An exception thrown from a TimerTask terminates the Timer
         * thread and cancels all later runs. Runs on the timer thread and the one from stop take
         * turns, as both change the same lists.
         */
        public void run() {
            try {
                synchronized(RecordingTimerTask.class) {
                    processRecordedClasses();
                }
            } catch(Exception e) {
                if(debugLogger.isDebugEnabled()) {
                    debugLogger.debug("RecordingTimerTask Exception during  processRecordedClasses " + e);
                }
            }
        }
    }

    /**
     * Each name goes into the scope's sent list and into the result only the first time it is
     * seen, and duplicates within the input collapse too. For example, with sent [a] and input [a,
     * b, b], it returns [b] and sent becomes [a, b]. Any other scope gives an empty list.
     */
    private static List getNewList(List<String> classes, WebLogicObjectInputFilter.Scope scope) {
        ArrayList<String> newClasses = new ArrayList<String>();
        for(String clazz : classes) {
            if(scope == WebLogicObjectInputFilter.Scope.WEBLOGIC && !serialSentClasses.contains(clazz)) {
                    serialSentClasses.add(clazz);
                newClasses.add(clazz);
            } else
            if(scope == WebLogicObjectInputFilter.Scope.GLOBAL && !globalSentClasses.contains(clazz)) {
                    globalSentClasses.add(clazz);
                    newClasses.add(clazz);
            }
        }
        return newClasses;
    }

    /**
     * If the filter file exists, its serial and global filter properties are parsed into logging
     * lists and set as the helper's aggregate classes. A missing property leaves that scope alone,
     * a missing file does nothing, and exceptions are only logged, so start continues.
     */
    static void initializeRecordedClasses() {
        List<String> serialList = null;
        List<String> globalList = null;

        try {
            String fileLocation = WebLogicObjectInputFilter.getPropFileLocation();
            if (FilterFileHelper.checkSerialPropFileExists(fileLocation)) {
                Properties props = FilterFileHelper.loadProperties(fileLocation);
                String serialFilter = props.getProperty(WebLogicObjectInputFilter.getSerialFilterProperty());
                String globalFilter = props.getProperty(WebLogicObjectInputFilter.getSerialGlobalFilterProperty());
                if(serialFilter != null) {
                    serialList = JEP290AggregateHelper.getLoggingListFromString(serialFilter);
                }
                if(globalFilter != null) {
                    globalList = JEP290AggregateHelper.getLoggingListFromString(globalFilter);
                }

                if(serialList != null) {
                    JEP290AggregateHelper.setAggregateSerialClasses(serialList);
                }
                if(globalList != null) {
                    JEP290AggregateHelper.setAggregateGlobalClasses(globalList);
                }
            }
        } catch (Exception e) {
            if(debugLogger.isDebugEnabled()) {
                debugLogger.debug("RecordingTimerTask - Exception during run : " + e);
            }
        }
    }

    /**
     * Empties all four lists, so every name counts as new again on the next tick and will be
     * broadcast again.
     */
    public static void clearLists() {
        serialClasses.clear();
        globalClasses.clear();
        serialSentClasses.clear();
        globalSentClasses.clear();
    }
}
