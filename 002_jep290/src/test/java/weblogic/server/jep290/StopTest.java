package weblogic.server.jep290;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** stop() on the admin server runs the last recording pass, so classes seen since the last tick reach the file. */
class StopTest {

    @Test
    void stopWritesClassesRecordedSinceTheLastTick() throws Exception {
        Host host = new Host("AdminServer", 60000, null);
        host.allowList().setAllowListRecordingEnabled(true);
        JEP290Service service = host.start();
        Thread.sleep(1000); // the first tick runs at once, the next one only after a minute

        Host.roundTrip(new Host.A());
        assertNull(Host.serialFilter(host.file));
        service.stop();
        assertEquals(Host.A + ";java.lang.Integer;java.lang.Number", Host.serialFilter(host.file));
    }
}
