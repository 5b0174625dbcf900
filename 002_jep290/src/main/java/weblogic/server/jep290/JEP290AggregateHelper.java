/*
 * Keeps two lists for each filter scope: the class-name entries gathered while recording, and the
 * patterns the filter file rejects. setExcludePackages reloads a scope's rejections from the file.
 * aggregateClasses then adds each recorded name that neither an exclude nor an existing entry
 * matches, using matches for the test. The two setters replace a scope's aggregate outright,
 * dropping repeats but keeping order. All state is static, and every method that touches it is
 * synchronized on the class.
 */
package weblogic.server.jep290;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import weblogic.utils.io.oif.FilterFileHelper;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;
import weblogic.utils.io.oif.WebLogicObjectInputFilter.Scope;

/**
 * Per scope, the aggregate is the list of filter entries the file should hold. A recorded class
 * joins it unless an entry already covers it or the administrator rejected it in the file.
 * Recording adds exact class names only, never wider patterns.
 */
final class JEP290AggregateHelper {

    /**
     * The static block fills both maps for every scope, so get never returns null here.
     */
    private static final Map<Scope, List<String>> aggregate = new EnumMap<Scope, List<String>>(Scope.class);
    private static final Map<Scope, List<String>> excludes = new EnumMap<Scope, List<String>>(Scope.class);

    static {
        // Every scope gets empty lists before any method runs.
        for (Scope scope : Scope.values()) {
            aggregate.put(scope, new ArrayList<String>());
            excludes.put(scope, new ArrayList<String>());
        }
    }

    private JEP290AggregateHelper() {
    }

    /** The scope's rejections "!pattern" in the filter file, apart from a catch-all, become excludes. */
    static synchronized void setExcludePackages(Scope scope) throws IOException {
        // A fresh list replaces the scope's old excludes rather than merging with them; a missing
        // file or property leaves the scope with no excludes.
        List<String> patterns = new ArrayList<String>();
        String fileLocation = WebLogicObjectInputFilter.getPropFileLocation();
        if (FilterFileHelper.checkSerialPropFileExists(fileLocation)) {
            // The WEBLOGIC scope reads the serial filter property, and every other scope reads the
            // global one.
            String filter = FilterFileHelper.loadProperties(fileLocation).getProperty(scope == Scope.WEBLOGIC
                    ? WebLogicObjectInputFilter.getSerialFilterProperty() : WebLogicObjectInputFilter.getSerialGlobalFilterProperty());
            if (filter != null) {
                for (String token : filter.split(";")) {
                    token = token.trim();
                    // For example, "com.foo.**; !org.bar.*; !*" yields excludes [org.bar.*]; "!*"
                    // is skipped because it would match every name and block all recording.
                    if (token.startsWith("!") && !token.equals("!*") && !token.equals("!**") && !patterns.contains(token.substring(1))) {
                        patterns.add(token.substring(1));
                    }
                }
            }
        }
        excludes.put(scope, patterns);
    }

    /** Adds the recorded classes to the scope's aggregate and returns a copy of all of it. */
    static synchronized List<String> aggregateClasses(List<String> classes, Scope scope) {
        // This is the live list held in the map, so names added to it stay in the aggregate.
        List<String> entries = aggregate.get(scope);
        for (String name : classes) {
            if (name.startsWith("[")) {
                // Array descriptors reduce to their element class: "[[Ljava.lang.String;" becomes
                // "Ljava.lang.String;", then "java.lang.String", while "[I" becomes "I" and is
                // skipped.
                name = name.substring(name.lastIndexOf('[') + 1);
                if (!name.startsWith("L")) {
                    continue; // an array of primitives
                }
                name = name.substring(1, name.length() - 1);
            }
            // A name already covered, for example "com.foo.A" under an entry "com.foo.*", is not
            // added a second time.
            if (!covers(excludes.get(scope), name) && !covers(entries, name)) {
                entries.add(name);
            }
        }
        // A copy is returned, so callers cannot change the aggregate outside the lock.
        return new ArrayList<String>(entries);
    }

    /** The positive patterns of a filter string, in order, without limits, rejections or repeats. */
    static List<String> getLoggingListFromString(String filter) {
        List<String> patterns = new ArrayList<String>();
        for (String token : filter.split(";")) {
            token = token.trim();
            // For example, "a.B;!c.*;maxdepth=5;a.B; d.**" gives [a.B, d.**]; empty tokens from
            // ";;" are skipped, and a null filter throws on split.
            if (!token.isEmpty() && !token.startsWith("!") && token.indexOf('=') < 0 && !patterns.contains(token)) {
                patterns.add(token);
            }
        }
        return patterns;
    }

    static synchronized void setAggregateSerialClasses(List<String> classes) {
        // The LinkedHashSet drops repeats and keeps each name at its first position.
        aggregate.put(Scope.WEBLOGIC, new ArrayList<String>(new LinkedHashSet<String>(classes)));
    }

    static synchronized void setAggregateGlobalClasses(List<String> classes) {
        aggregate.put(Scope.GLOBAL, new ArrayList<String>(new LinkedHashSet<String>(classes)));
    }

    private static boolean covers(List<String> patterns, String name) {
        for (String pattern : patterns) {
            if (matches(pattern, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * JEP 290 matching: "*" matches all, "pkg.**" the package and its subpackages, "pkg.*" the
     * package only, "prefix*" a name prefix, else the exact name; a "module/" part is ignored.
     */
    private static boolean matches(String pattern, String name) {
        // With no '/', indexOf returns -1 and the whole pattern is kept; "java.base/java.lang.*"
        // becomes "java.lang.*".
        pattern = pattern.substring(pattern.indexOf('/') + 1);
        if (pattern.equals("*")) {
            return true;
        }
        if (pattern.endsWith(".**")) {
            // "com.foo.**" keeps the prefix "com.foo.", which matches "com.foo.A" and
            // "com.foo.bar.B" but not "com.foo" itself.
            return name.startsWith(pattern.substring(0, pattern.length() - 2));
        }
        if (pattern.endsWith(".*")) {
            // "com.foo.*" gives pkg "com.foo."; "com.foo.A" matches, but "com.foo.bar.B" does not,
            // because a '.' follows the prefix.
            String pkg = pattern.substring(0, pattern.length() - 1);
            return name.startsWith(pkg) && name.indexOf('.', pkg.length()) < 0;
        }
        if (pattern.endsWith("*")) {
            return name.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return pattern.equals(name);
    }
}
