// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.utils.io.oif;

import java.io.ObjectInputFilter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's deserialization filter, one per scope. A class the scope's allow-list does not allow
 * is recorded while recording is on; otherwise the violation action applies ("ignore", "deny", or
 * any other value, which logs the denial and lets the class through).
 */
public final class WebLogicObjectInputFilter implements ObjectInputFilter {

    public enum Scope { WEBLOGIC, GLOBAL }

    private static volatile String propFileLocation;
    private static volatile int serialRecordingSenderInterval;
    private static volatile PermissionChecker permissionChecker;
    private static volatile MessageLogger messageLogger;
    private static volatile boolean recording;
    private static volatile String violationAction = "deny";
    private static final Map<Scope, ObjectInputFilter> allowLists = new EnumMap<Scope, ObjectInputFilter>(Scope.class);
    private static final Map<Scope, Set<String>> recorded = new EnumMap<Scope, Set<String>>(Scope.class);

    static {
        for (Scope scope : Scope.values()) {
            recorded.put(scope, new LinkedHashSet<String>());
        }
    }

    private final Scope scope;

    private WebLogicObjectInputFilter(Scope scope) {
        this.scope = scope;
    }

    /** Host side: the filter that the host sets on its object streams of that scope. */
    public static ObjectInputFilter forScope(Scope scope) {
        return new WebLogicObjectInputFilter(scope);
    }

    public Status checkInput(FilterInfo info) {
        Class<?> clazz = info.serialClass();
        if (clazz == null) {
            return Status.UNDECIDED;
        }
        while (clazz.isArray()) {
            clazz = clazz.getComponentType();
        }
        if (clazz.isPrimitive()) {
            return Status.ALLOWED;
        }
        ObjectInputFilter allowList;
        synchronized (allowLists) {
            allowList = allowLists.get(scope);
        }
        if (allowList != null && allowList.checkInput(info) == Status.ALLOWED) {
            return Status.ALLOWED;
        }
        if (recording) {
            synchronized (recorded) {
                recorded.get(scope).add(clazz.getName());
            }
            return Status.ALLOWED;
        }
        String action = violationAction;
        if ("ignore".equals(action)) {
            return Status.ALLOWED;
        }
        MessageLogger logger = messageLogger;
        if (logger != null) {
            logger.logDeniedMessage(scope + " filter: " + clazz.getName() + " is not in the allow-list, action " + action);
        }
        return "deny".equals(action) ? Status.REJECTED : Status.ALLOWED;
    }

    private static void checkPermission() {
        PermissionChecker checker = permissionChecker;
        if (checker != null) {
            checker.check();
        }
    }

    public static String getPropFileLocation() {
        return propFileLocation;
    }

    /** Host side. */
    public static void setPropFileLocation(String location) {
        propFileLocation = location;
    }

    public static String getSerialFilterProperty() {
        return "serialFilter";
    }

    public static String getSerialGlobalFilterProperty() {
        return "serialGlobalFilter";
    }

    /** In ms; 0 leaves the service's own default. */
    public static int getSerialRecordingSenderInterval() {
        return serialRecordingSenderInterval;
    }

    /** Host side. */
    public static void setSerialRecordingSenderInterval(int interval) {
        serialRecordingSenderInterval = interval;
    }

    public static void setFilterPermissionChecks(PermissionChecker checker) {
        permissionChecker = checker;
    }

    public static void setMessageLogger(MessageLogger logger) {
        messageLogger = logger;
    }

    /** Switching recording on starts a new recording: the recorded sets are emptied. */
    public static void setAllowListRecordingEnabled(boolean enabled) {
        checkPermission();
        synchronized (recorded) {
            if (enabled && !recording) {
                for (Set<String> set : recorded.values()) {
                    set.clear();
                }
            }
            recording = enabled;
        }
    }

    public static void setAllowListViolationAction(String action) {
        checkPermission();
        violationAction = action;
    }

    /** A JEP 290 pattern string, or null/blank for none. */
    public static void setAllowList(Scope scope, String filter) {
        checkPermission();
        ObjectInputFilter allowList = (filter == null || filter.trim().isEmpty()) ? null : ObjectInputFilter.Config.createFilter(filter);
        synchronized (allowLists) {
            allowLists.put(scope, allowList);
        }
    }

    /** A copy: reading does not empty the recorded set. */
    public static List<String> getSerialListRecordedClasses() {
        return recordedClasses(Scope.WEBLOGIC);
    }

    public static List<String> getGlobalListRecordedClasses() {
        return recordedClasses(Scope.GLOBAL);
    }

    private static List<String> recordedClasses(Scope scope) {
        synchronized (recorded) {
            return new ArrayList<String>(recorded.get(scope));
        }
    }
}
