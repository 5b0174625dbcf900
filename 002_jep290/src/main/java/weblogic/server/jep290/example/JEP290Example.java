package weblogic.server.jep290.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.server.jep290.JEP290Service;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

/**
 * Does the host's part only: configures the stand-in host (filter file in a temporary folder,
 * admin server, recording on), starts the service, deserializes a few objects through the
 * filter, waits for a recording tick, prints the filter file and stops the service.
 */
public final class JEP290Example {

    static final class Order implements Serializable {
        private static final long serialVersionUID = 1L;
        final String id;
        final List<Line> lines = new ArrayList<Line>();

        Order(String id) {
            this.id = id;
        }
    }

    static final class Line implements Serializable {
        private static final long serialVersionUID = 1L;
        final String item;
        final Integer quantity;

        Line(String item, Integer quantity) {
            this.item = item;
            this.quantity = quantity;
        }
    }

    public static void main(String[] args) throws Exception {
        Path file = Files.createTempDirectory("jep290").resolve("filter.properties");
        WebLogicObjectInputFilter.setPropFileLocation(file.toString());
        WebLogicObjectInputFilter.setSerialRecordingSenderInterval(200);
        DomainMBean domain = new DomainMBean();
        domain.getAllowList().setAllowListRecordingEnabled(true);
        ManagementService.setRuntimeAccess(new RuntimeAccess(domain, new ServerMBean(), "AdminServer", "AdminServer"));

        JEP290Service service = new JEP290Service();
        service.start();
        Order order = new Order("A-1");
        order.lines.add(new Line("bolt", 12));
        Object copy = roundTrip(order);
        Object lines = roundTrip(new Line[] {new Line("nut", 3)});
        System.out.println("Deserialized " + copy.getClass().getName() + " and " + lines.getClass().getName()
                + " through the filter");

        Thread.sleep(1000);
        System.out.println("Filter file " + file + ":");
        System.out.print(Files.readString(file));
        service.stop();
    }

    private static Object roundTrip(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            in.setObjectInputFilter(WebLogicObjectInputFilter.forScope(WebLogicObjectInputFilter.Scope.WEBLOGIC));
            return in.readObject();
        }
    }
}
