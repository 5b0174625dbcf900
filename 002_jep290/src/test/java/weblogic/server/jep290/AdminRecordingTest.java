package weblogic.server.jep290;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InvalidClassException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Admin server: recording writes the classes seen; bean changes switch to enforcing and back. */
class AdminRecordingTest {

    @Test
    void recordsSeenClassesAndBeanChangesSwitchRecordingOffAndOn() throws Exception {
        Host host = new Host("AdminServer", 100, "serialFilter=java.lang.Number;!" + Host.B + ";!*\n");
        host.allowList().setAllowListRecordingEnabled(true);
        host.start();

        // Recording: everything passes; B is recorded but the file rejects it, so it is never added.
        Host.roundTrip(new Host.A());
        Host.roundTrip(new Host.B());
        String recorded = "java.lang.Number;!" + Host.B + ";" + Host.A + ";java.lang.Integer;!*";
        Host.await(() -> recorded.equals(Host.serialFilter(host.file)));

        // Recording off: the configured action ("deny") applies to the reloaded file.
        host.allowList().setAllowListRecordingEnabled(false);
        host.allowList().setSerialPropFilePollingInterval(1);
        Host.roundTrip(new Host.A());
        assertThrows(InvalidClassException.class, () -> Host.roundTrip(new Host.C()));
        assertThrows(InvalidClassException.class, () -> Host.roundTrip(new Host.B()));

        // The administrator removes A. Recording on again starts from the file: C passes and
        // reaches it, and A doesn't come back.
        Files.writeString(host.file, "serialFilter=java.lang.Number;!" + Host.B + ";java.lang.Integer;!*\n");
        host.allowList().setAllowListRecordingEnabled(true);
        Host.roundTrip(new Host.C());
        String withC = "java.lang.Number;!" + Host.B + ";java.lang.Integer;" + Host.C + ";!*";
        Host.await(() -> withC.equals(Host.serialFilter(host.file)));

        // The administrator removes C and clears the lists: the next tick sends C again.
        Files.writeString(host.file, "serialFilter=java.lang.Number;!" + Host.B + ";java.lang.Integer;!*\n");
        JEP290Service.clearLists();
        Host.await(() -> withC.equals(Host.serialFilter(host.file)));
    }
}
