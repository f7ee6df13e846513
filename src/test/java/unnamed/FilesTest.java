package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Files: the jms file sessions of service 13 (ServicesScriptTest runs the service 12 file job from a script). */
public class FilesTest {
    private static FileStore store;

    @BeforeClass
    public static void boot() {
        Emulator.start();
        System.setProperty("jms.root", Emulator.fsRoot.getPath());
        store = new FileStore();
    }

    private static void write(Session s, long offset, String text) throws IOException {
        DataOutputStream out = offset < 0 ? s.openOutputStream() : s.openOutputStream(offset);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void jmsFileHiddenAttributeAndListing() throws IOException {
        JmsInstaller jms = SuiteInstallTest.jms();
        Session dir = jms.getResource("file:///c/jms/");
        dir.mkdir();
        Session file = jms.getResource("file:///c/jms/h.txt");
        file.create();
        write(file, -1, "abc");
        write(file, 3, "de");
        assertArrayEquals("abcde".getBytes(), store.readBytes("file:///c/jms/h.txt"));
        jms.getResource("file:///c/jms/sub").mkdir();

        file.setHidden(true);
        assertTrue(file.isHidden());
        assertEquals(1, dir.list().getSize());
        assertEquals("sub/", dir.list().get(0));
        assertEquals(2, dir.getEntry("*", true).getSize());
        assertEquals(1, dir.getEntry("*.txt", true).getSize());
        file.truncate(2);
        assertEquals(2L, file.fileSize());
        file.delete();
        assertFalse(file.exists());
    }
}
