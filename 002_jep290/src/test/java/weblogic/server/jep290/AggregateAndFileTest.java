package weblogic.server.jep290;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import weblogic.utils.io.oif.FilterFileHelper;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;
import weblogic.utils.io.oif.WebLogicObjectInputFilter.Scope;

class AggregateAndFileTest {

    @Test
    void aggregateFollowsPatternsExclusionsAndArrays() throws Exception {
        assertEquals(List.of("a.B", "com.x.*", "java.base/java.lang.*"),
                JEP290AggregateHelper.getLoggingListFromString(" a.B;com.x.*;!bad.*;maxdepth=5;;a.B;java.base/java.lang.*"));

        Path file = Files.createTempDirectory("jep290").resolve("filter.properties");
        Files.writeString(file, "serialFilter=!com.bad.**;!*\n");
        WebLogicObjectInputFilter.setPropFileLocation(file.toString());
        JEP290AggregateHelper.setExcludePackages(Scope.WEBLOGIC);
        JEP290AggregateHelper.setExcludePackages(Scope.GLOBAL);
        JEP290AggregateHelper.setAggregateSerialClasses(List.of("com.x.*", "org.**", "pre*", "java.base/java.lang.*", "exact.Cls", "com.x.*"));

        List<String> recorded = List.of("com.x.Y", "com.x.sub.Z", "org.a.b.C", "prefix.Q", "java.lang.String", "exact.Cls",
                "exact.Cls2", "[[Lcom.y.Arr;", "com.y.Arr", "[I", "com.bad.deep.X", "com.good.X");
        assertEquals(List.of("com.x.*", "org.**", "pre*", "java.base/java.lang.*", "exact.Cls",
                "com.x.sub.Z", "exact.Cls2", "com.y.Arr", "com.good.X"), JEP290AggregateHelper.aggregateClasses(recorded, Scope.WEBLOGIC));
        // The exclusions are per scope: GLOBAL's filter has none.
        assertEquals(List.of("com.bad.deep.X"), JEP290AggregateHelper.aggregateClasses(List.of("com.bad.deep.X"), Scope.GLOBAL));
    }

    @Test
    void filterFileRoundTripIsCanonicalAndAddsBeforeCatchAll() throws Exception {
        Path dir = Files.createTempDirectory("jep290");
        String one = dir.resolve("one.properties").toString(), two = dir.resolve("sub/two.properties").toString();
        Properties props = new Properties();
        props.setProperty("serialFilter", "a.Old;!b.*;!*");
        props.setProperty("serialGlobalFilter", "g.One");
        JEP290FilterHelper.getInstance().writeFileContent(one, props);
        Properties reversed = new Properties();
        reversed.setProperty("serialGlobalFilter", "g.One");
        reversed.setProperty("serialFilter", "a.Old;!b.*;!*");
        JEP290FilterHelper.getInstance().writeFileContent(two, reversed);
        assertEquals(props, FilterFileHelper.loadProperties(one));
        assertEquals(FilterFileHelper.getFileCheckSum(one), FilterFileHelper.getFileCheckSum(two));

        JEP290FilterHelper.getInstance().addClasses(one, List.of("a.New", "a.Old"), null);
        JEP290FilterHelper.getInstance().addClasses(one, null, List.of("g.Two"));
        Properties merged = FilterFileHelper.loadProperties(one);
        assertEquals("a.Old;!b.*;a.New;!*", merged.getProperty("serialFilter"));
        assertEquals("g.One;g.Two", merged.getProperty("serialGlobalFilter"));
    }
}
