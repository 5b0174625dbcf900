package weblogic.server.jep290;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** A managed server sends its classes to the admin's file and takes the admin's file when it differs. */
class NonAdminServerTest {

    @Test
    void sendsClassesToAdminAndTakesAdminFile() throws Exception {
        Path adminFile = Files.createTempDirectory("jep290admin").resolve("filter.properties");
        Files.writeString(adminFile, "serialFilter=java.lang.Number;!*\n");
        JEP290BroadcasterClient.publish(new JEP290BroadcasterClient.Handler(adminFile.toString()));
        Host host = new Host("ms1", 100, "serialFilter=java.lang.Number\n");
        host.allowList().setAllowListRecordingEnabled(true);
        host.start();

        Host.roundTrip(new Host.A());
        String merged = "java.lang.Number;" + Host.A + ";java.lang.Integer;!*";
        Host.await(() -> merged.equals(Host.serialFilter(adminFile))
                && Arrays.equals(read(adminFile), read(host.file)));
        assertEquals(merged, Host.serialFilter(host.file));
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (Exception e) {
            return null;
        }
    }
}
