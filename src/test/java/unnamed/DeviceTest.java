package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Device services that Client registers by index. */
public class DeviceTest {

    /** Suite keeps each service class it looked up for the whole JVM; a test that changes the platform's properties starts it afresh. */
    static void forgetServiceClasses() throws Exception {
        Field table = Suite.class.getDeclaredField("classTable");
        table.setAccessible(true);
        table.set(null, null);
    }

    @Test
    public void locationServiceLoadsWithTheApiAndHasNoFix() throws Exception {
        System.setProperty("microedition.location.version", "1.0");
        forgetServiceClasses();
        try {
            Suite suite = new Suite();
            assertTrue(suite.addInstanceOfClass(5, 14));
            ImageSource location = (ImageSource) suite.getService(14);
            assertNull("no fix", location.getFirst());
            assertNull("no fix", location.getSecond());
            assertNull("no fix", location.getKey());
        } finally {
            System.clearProperty("microedition.location.version");
            forgetServiceClasses();
        }
    }
}
