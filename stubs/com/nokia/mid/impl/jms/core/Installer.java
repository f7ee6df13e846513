// Stand-in for the phone's jms installer: writes a suite's JAD and JAR to the target path, registers it, saves content.
package com.nokia.mid.impl.jms.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;

import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileOutputStream;
import com.nokia.mid.impl.jms.file.FileSystem;

public class Installer {
    /** MIDP OTA statuses: JAR size mismatch, attribute mismatch. */
    static final int JAR_SIZE_MISMATCH = 904;
    static final int ATTRIBUTE_MISMATCH = 905;
    private static final String[] MATCHED = {"MIDlet-Name", "MIDlet-Vendor", "MIDlet-Version"};
    private static final Installer INSTANCE = new Installer();

    public static Installer getInstaller() {
        return INSTANCE;
    }

    /**
     * Installs at target: a file path (its .jad/.jar extension is replaced) or a folder ending in "\" (the suite is
     * named after MIDlet-Name). A suite with the same vendor and name is replaced. DRM protection is the device's:
     * the stand-in stores the suite as it is.
     */
    public MIDletSuite install(String target, JADFile jad, JARFile jar, boolean drm) {
        int status = check(jad, jar);
        if (status != 0) {
            throw new InstallerException("JAD does not match JAR", status);
        }
        String base = target;
        if (base.endsWith("\\")) {
            base = base + jad.getProperty("MIDlet-Name");
        } else if (base.toLowerCase().endsWith(".jad") || base.toLowerCase().endsWith(".jar")) {
            base = base.substring(0, base.length() - 4);
        }
        MIDletSuite old = MIDletRegistry.getMIDletRegistry().findMIDletSuite(jad.getProperty("MIDlet-Vendor"),
                jad.getProperty("MIDlet-Name"));
        if (old != null) {
            old.delete();
        }
        write(base + ".jar", jar.bytes);
        write(base + ".jad", jad.toBytes());
        MIDletRegistry.register(base + ".jar", 0);
        return new MIDletSuite(base + ".jar");
    }

    /** Copies the content to path; false when path exists or cannot be written. */
    public boolean saveContent(InputStream in, String path, boolean drm) {
        try {
            if (File.getFile(path).exists()) {
                return false;
            }
            byte[] data = JARFile.readAll(in);
            return FileSystem.getFileSystem().createFile(path, data, 0, data.length);
        } catch (InstallerException e) {
            return false;
        }
    }

    /** 0 when the JAD agrees with the JAR's size and manifest, else the OTA status. */
    static int check(JADFile jad, JARFile jar) {
        Attributes manifest = jar.manifest();
        if (manifest == null) {
            return JARFile.INVALID_JAR;
        }
        String size = jad.getProperty("MIDlet-Jar-Size");
        if (size != null && !size.equals(Integer.toString(jar.bytes.length))) {
            return JAR_SIZE_MISMATCH;
        }
        for (int i = 0; i < MATCHED.length; i++) {
            String value = jad.getProperty(MATCHED[i]);
            if (value == null || !value.equals(manifest.getValue(MATCHED[i]))) {
                return ATTRIBUTE_MISMATCH;
            }
        }
        return 0;
    }

    private static void write(String path, byte[] data) {
        try {
            FileSystem.getFileSystem().mkdir(path.substring(0, path.lastIndexOf('\\') + 1));
            FileOutputStream out = new FileOutputStream(path, true, false);
            try {
                out.truncate(0);
                out.write(data, 0, data.length);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new InstallerException("Cannot write " + path + ": " + e.getMessage(), -1);
        }
    }
}
