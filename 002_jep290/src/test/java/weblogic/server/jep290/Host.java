package weblogic.server.jep290;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import weblogic.management.configuration.AllowListMBean;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.utils.io.oif.FilterFileHelper;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

/** Test fixture: the host's part (configuration, deserialization through the filter). */
final class Host {
    static final String A = A.class.getName(), B = B.class.getName(), C = C.class.getName();

    static class A implements Serializable {
        Integer count = 1;
    }

    static class B implements Serializable {
    }

    static class C implements Serializable {
    }

    final DomainMBean domain = new DomainMBean();
    final Path file;

    Host(String serverName, int senderInterval, String fileContent) throws IOException {
        file = Files.createTempDirectory("jep290").resolve("filter.properties");
        if (fileContent != null) {
            Files.writeString(file, fileContent);
        }
        WebLogicObjectInputFilter.setPropFileLocation(file.toString());
        WebLogicObjectInputFilter.setSerialRecordingSenderInterval(senderInterval);
        ManagementService.setRuntimeAccess(new RuntimeAccess(domain, new ServerMBean(), serverName, "AdminServer"));
    }

    AllowListMBean allowList() {
        return domain.getAllowList();
    }

    JEP290Service start() throws Exception {
        JEP290Service service = new JEP290Service();
        service.start();
        return service;
    }

    /** The file's WEBLOGIC scope filter; null when there is no file. */
    static String serialFilter(Path file) {
        try {
            return Files.isRegularFile(file) ? FilterFileHelper.loadProperties(file.toString()).getProperty("serialFilter") : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Object roundTrip(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            in.setObjectInputFilter(WebLogicObjectInputFilter.forScope(WebLogicObjectInputFilter.Scope.WEBLOGIC));
            return in.readObject();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not reached in 10 s");
    }
}
