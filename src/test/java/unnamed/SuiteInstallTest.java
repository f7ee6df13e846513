/*
 * Tests the installer service by writing MIDlet suites to the emulator's file system and
 * installing them one after another to a single destination. jms() creates one shared JmsInstaller
 * the first time it is called. It starts the emulator, points two system properties at it, sets a
 * Logger bit by reflection and attaches the installer to a fresh Suite. boot() forces that setup
 * before any test runs. writeSuite produces a matching JAR and JAD pair, and the test waits for
 * the installer's worker thread to finish before checking which version was kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.impl.jms.core.Launcher;

/** MIDlet suites through service 13 (JmsInstaller) on the jms stand-ins: the install rules (ServicesScriptTest runs the suite jobs from a script). */
public class SuiteInstallTest {
    /**
     * Shared with other test classes that call jms(). It stays null until the first call and is
     * guarded by the class lock of the synchronized accessor.
     */
    private static JmsInstaller jms;

    /** Service 13 as the program makes it on the emulator (Logger flag 1), joined to service 12. */
    static synchronized JmsInstaller jms() {
        if (jms == null) {
            Emulator.start();
            // Both properties are set before the installer exists, so they are already in place
            // when onCreate runs.
            System.setProperty("jms.root", Emulator.fsRoot.getPath());
            System.setProperty("microedition.io.file.FileConnection.version", "1.0");
            try {
                // bitFlags is a static int array, read with a null receiver. The line below ORs in
                // bit 1 of its first element and leaves the other bits unchanged.
                Field flags = Logger.class.getDeclaredField("bitFlags");
                flags.setAccessible(true);
                ((int[]) flags.get(null))[0] |= 1 << 1;
            } catch (ReflectiveOperationException e) {
                // Wrapped as an unchecked exception so the accessor needs no throws clause and a
                // failed lookup stops the whole setup.
                throw new IllegalStateException(e);
            }
            Suite suite = new Suite();
            // Added before onCreate, which receives this suite.
            suite.addInstanceOfClass(2, 12);
            jms = new JmsInstaller();
            jms.onCreate(suite);
        }
        return jms;
    }

    @BeforeClass
    public static void boot() {
        jms();
    }

    /**
     * The JAD repeats the manifest's name, vendor, version and MIDlet-1 entry and gives the JAR's
     * exact byte length. The single JAR entry is a blank 4x3 ARGB PNG used as the icon. dir is
     * created first if it is missing.
     */
    static void writeSuite(java.io.File dir, String name, String version) throws IOException {
        dir.mkdirs();
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("MIDlet-Name", name);
        a.putValue("MIDlet-Vendor", "Acme");
        a.putValue("MIDlet-Version", version);
        a.putValue("MIDlet-1", "Game, /icon.png, game.Main");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        JarOutputStream out = new JarOutputStream(jar, mf);
        out.putNextEntry(new ZipEntry("icon.png"));
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB), "png", out);
        // Closing the stream finishes the archive, so jar.size() below counts every byte written
        // to game.jar.
        out.close();
        FileOutputStream f = new FileOutputStream(new java.io.File(dir, "game.jar"));
        f.write(jar.toByteArray());
        f.close();
        f = new FileOutputStream(new java.io.File(dir, "game.jad"));
        f.write(("MIDlet-Name: " + name + "\nMIDlet-Vendor: Acme\nMIDlet-Version: " + version + "\nMIDlet-1: Game, /icon.png, game.Main\n"
                + "MIDlet-Jar-URL: game.jar\nMIDlet-Jar-Size: " + jar.size() + "\n").getBytes("UTF-8"));
        f.close();
    }

    /** Whether the launcher stand-in's last launch was of this MIDlet. */
    static boolean launched(int id) {
        Object[] last = Launcher.getLauncher().getLaunched();
        // A null result means nothing has been launched. Boxing the id lets equals compare it with
        // the boxed first element.
        return last != null && Integer.valueOf(id).equals(last[0]);
    }

    @Test
    public void memoryCardInstallReplacesOnlyAnOlderVersion() throws Exception {
        java.io.File apps = new java.io.File(Emulator.fsRoot, "e/apps");
        apps.mkdirs();
        // The second suite has the same version as the first, and the third is newer. Each one is
        // written to its own source directory, c/mmc0 to c/mmc2.
        String[] versions = {"1.0", "1.0", "1.1"};
        for (int i = 0; i < versions.length; i++) {
            writeSuite(new java.io.File(Emulator.fsRoot, "c/mmc" + i), "Game", versions[i]);
            // Every call passes the same e/apps JAD location, paired with a different source JAD
            // and JAR each time.
            jms.install("file:///e/apps/game.jad", "file:///c/mmc" + i + "/game.jad", "file:///c/mmc" + i + "/game.jar",
                    null, false, null);
        }
        // the worker clears its field under the installer's lock once its queue is empty: the three installs are over
        StartTest.await(() -> {
            synchronized (jms) {
                // The private field is read under the same lock the worker uses to clear it.
                return StartTest.field(JmsInstaller.class, "workerThread").get(jms) == null;
            }
        });
        ItemInfo found = jms.findSuite("Acme", "Game");
        // The equal version was refused, so the newer one took the first free name and replaced 1.0.
        assertEquals("1.1", found.resolveKey("MIDlet-Version"));
        // The hint uses backslash separators.
        assertEquals("e\\apps\\game.java1.jar", found.getHint());
        // The file that held version 1.0 under the plain name no longer exists once 1.1 has
        // replaced it.
        assertFalse(new java.io.File(apps, "game.jar").exists());
        assertTrue(found.isChecked());
    }
}
