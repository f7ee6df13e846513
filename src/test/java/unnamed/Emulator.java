/*
 * Boots a headless MicroEmulator once per JVM and hands tests the running host MIDlet. start()
 * reads the emulator out of Headless by reflection, registers a file system under a temporary
 * folder and starts the host MIDlet. It then waits on the class monitor until startApp stores the
 * instance.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test fixture: boots MicroEmulator headless once per JVM, with a MIDlet context, a Display, RMS in memory and JSR-75 files. */
public final class Emulator {

    /** The MIDlet that gives tests their MIDlet context. */
    public static class Host extends MIDlet {
        /**
         * Runs on the emulator's thread; notifyAll wakes start(), which waits on the same class
         * monitor.
         */
        protected void startApp() {
            synchronized (Emulator.class) {
                midlet = this;
                Emulator.class.notifyAll();
            }
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /**
     * Stays null until startApp runs; once set, start() returns it without booting again.
     */
    static Host midlet;
    static Common common;
    /** The folder under which JSR-75 file roots live (root "c/" is made in it). */
    public static java.io.File fsRoot;

    private Emulator() {
    }

    /**
     * Synchronized on the class, the same lock that wait() gives up, so startApp can take it and
     * publish the MIDlet while start() is waiting.
     */
    public static synchronized MIDlet start() {
        if (midlet != null) {
            return midlet;
        }
        System.setProperty("java.awt.headless", "true");
        try {
            Headless headless = new Headless();
            // Headless keeps its Common in a private field named emulator, read here by
            // reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            common = (Common) field.get(headless);
            fsRoot = java.nio.file.Files.createTempDirectory("emulator-fs").toFile();
            new java.io.File(fsRoot, "c").mkdir();
            java.util.Map<String, String> fs = new java.util.HashMap<String, String>();
            fs.put("fsRoot", fsRoot.getPath());
            common.registerImplementation("org.microemu.cldc.file.FileSystem", fs, false);
            // RMS is kept in memory and the system class loader is used, so the host class is
            // found on the test class path; the last argument names the MIDlet to run.
            List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                    Host.class.getName()));
            common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            common.initMIDlet(true);
            // Polls in 100 ms waits for up to 10 seconds; if startApp never runs, the check below
            // throws.
            long end = System.currentTimeMillis() + 10000;
            while (midlet == null && System.currentTimeMillis() < end) {
                Emulator.class.wait(100);
            }
        } catch (Exception e) {
            throw new IllegalStateException("MicroEmulator did not start", e);
        }
        if (midlet == null) {
            throw new IllegalStateException("MicroEmulator did not start the host MIDlet");
        }
        return midlet;
    }

    public static Display display() {
        return Display.getDisplay(start());
    }
}
