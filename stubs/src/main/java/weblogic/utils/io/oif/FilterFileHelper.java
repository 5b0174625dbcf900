// Stand-in for the host application server (not rebuilt here): only what the JEP 290 service calls.
package weblogic.utils.io.oif;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.zip.CRC32;

public final class FilterFileHelper {
    private FilterFileHelper() {
    }

    public static boolean checkSerialPropFileExists(String location) {
        return location != null && Files.isRegularFile(Paths.get(location));
    }

    public static Properties loadProperties(String location) throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(location))) {
            props.load(in);
        }
        return props;
    }

    /** CRC32 of the file's bytes; 0 when there is no file. */
    public static long getFileCheckSum(String location) throws IOException {
        if (!checkSerialPropFileExists(location)) {
            return 0;
        }
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(Path.of(location)));
        return crc.getValue();
    }
}
