package weblogic.server.jep290;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Start with recording off: the file's allow-list and the configured violation action apply. */
class EnforcingStartTest {

    @Test
    void startAppliesConfiguredViolationAction() throws Exception {
        Host host = new Host("AdminServer", 100, "serialFilter=" + Host.A + ";java.lang.Number;java.lang.Integer\n");
        host.allowList().setAllowListViolationAction("log");
        host.start();

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Host.roundTrip(new Host.A());
            Host.roundTrip(new Host.B());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains(Host.B) && !log.toString().contains(Host.A + " "), log.toString());

        host.allowList().setAllowListViolationAction("deny");
        Host.roundTrip(new Host.A());
        assertThrows(InvalidClassException.class, () -> Host.roundTrip(new Host.B()));
    }
}
