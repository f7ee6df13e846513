package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Files: service 12 (JSR-75 FileConnection sessions) and the jms file sessions of service 13. */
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
    public void createWriteAppendTruncateRenameListDelete() throws IOException {
        String dir = "file:///c/files/";
        Session folder = store.openEntry(dir);
        folder.mkdir();
        folder.close();
        // MicroEmulator's connection tells a folder only when it is opened on one.
        folder = store.openEntry(dir);
        assertTrue(folder.isDirectory());

        Session file = store.openEntry(dir + "a.txt");
        assertFalse(file.exists());
        file.create();
        write(file, -1, "hello");
        assertEquals("hello", store.getProperty(dir + "a.txt", null));
        write(file, file.fileSize(), " world");
        assertEquals("hello world", new String(store.readBytes(dir + "a.txt"), "UTF-8"));
        file.truncate(5);
        assertEquals(5L, store.getLength(dir + "a.txt"));

        file.rename("b.txt");
        assertFalse(store.exists(dir + "a.txt"));
        Session sub = store.openEntry(dir + "sub/");
        sub.mkdir();
        RingList names = folder.list();
        assertEquals(new HashSet<Object>(Arrays.asList("b.txt", "sub/")),
                new HashSet<Object>(Arrays.asList(names.get(0), names.get(1))));

        file.close();
        // MicroEmulator's connection keeps the old name after a rename.
        file = store.openEntry(dir + "b.txt");
        file.delete();
        assertFalse(store.exists(dir + "b.txt"));
        sub.close();
        file.close();
        folder.close();
    }

    @Test
    public void missingFileAnswersWithoutData() throws IOException {
        String url = "file:///c/missing.txt";
        assertFalse(store.exists(url));
        assertNull(store.readBytes(url));
        assertNull(store.getProperty(url, null));
        assertEquals(-1L, store.getLength(url));
        Session s = store.openEntry(url);
        try {
            s.openInputStream();
            fail("a missing file has no input");
        } catch (IOException expected) {
        }
        s.close();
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
