// Stand-in for the phone's jms MIDlet suite: a JAR with its JAD beside it (same name, .jad), registered once installed.
package com.nokia.mid.impl.jms.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileInputStream;

public class MIDletSuite extends File {
    /** Status of a suite in the registry; any other JAR is not installed. */
    static final int INSTALLED = 3;

    public MIDletSuite(String jarPath) {
        super(jarPath);
    }

    public static MIDletSuite getMIDletSuite(int id) {
        String path = MIDletRegistry.pathOf(id);
        return path != null ? new MIDletSuite(path) : null;
    }

    /** The registry id, or 0 when this JAR is not installed. */
    public int getMIDletId() {
        return MIDletRegistry.idOf(path);
    }

    public int getMIDletStatus() {
        return getMIDletId() > 0 ? INSTALLED : 1;
    }

    public String getJARFilePath() {
        return path;
    }

    public String getJADFilePath() {
        return path.substring(0, path.length() - 4) + ".jad";
    }

    /** The JAD's value, else the manifest's. */
    public String getJADProperty(String key) {
        JADFile jad = jad();
        String value = jad != null ? jad.getProperty(key) : null;
        if (value == null) {
            JARFile jar = jar();
            if (jar != null && jar.manifest() != null) {
                value = jar.manifest().getValue(key);
            }
        }
        return value;
    }

    /** The stand-in verifies no signatures: every suite is untrusted and is granted no attribute bits. */
    public byte[] getMIDletAttribute(int index) {
        return new byte[] {0};
    }

    public InputStream getResourceAsStream(String name) {
        JARFile jar = jar();
        byte[] data = jar != null ? jar.getEntry(name) : null;
        return data != null ? new ByteArrayInputStream(data) : null;
    }

    /** The bytes of MIDlet-Icon, else of the icon named in MIDlet-1; null when there is none. */
    public byte[] getIcon() {
        String icon = getJADProperty("MIDlet-Icon");
        String first = getJADProperty("MIDlet-1");
        if ((icon == null || icon.trim().length() == 0) && first != null && first.indexOf(',') >= 0) {
            icon = first.substring(first.indexOf(',') + 1);
            icon = icon.indexOf(',') >= 0 ? icon.substring(0, icon.indexOf(',')) : icon;
        }
        if (icon == null || icon.trim().length() == 0) {
            return null;
        }
        JARFile jar = jar();
        return jar != null ? jar.getEntry(icon.trim()) : null;
    }

    /** The phone's icon for a suite without one: a blank image in this stand-in. */
    public Image getDefaultIcon() {
        return Image.createImage(16, 16);
    }

    /** Registers this JAR (and its JAD) in place with the given type; the id, or a negative OTA status. */
    public int install(int type) {
        int id = getMIDletId();
        if (id > 0) {
            return id;
        }
        JARFile jar = jar();
        if (jar == null || jar.manifest() == null) {
            return -JARFile.INVALID_JAR;
        }
        JADFile jad = jad();
        if (jad != null) {
            int status = Installer.check(jad, jar);
            if (status != 0) {
                return -status;
            }
        }
        return MIDletRegistry.register(path, type);
    }

    /** Moves the JAR and JAD into the folder dir; the suite keeps its id. */
    public boolean moveTo(File dir) {
        if (!dir.isDirectory()) {
            return false;
        }
        String folder = dir.getPath().endsWith("\\") ? dir.getPath() : dir.getPath() + "\\";
        String jad = getJADFilePath();
        if (File.getFile(jad).exists() && !moveFile(jad, folder)) {
            return false;
        }
        if (!moveFile(path, folder)) {
            return false;
        }
        int id = getMIDletId();
        path = folder + getName();
        if (id > 0) {
            MIDletRegistry.move(id, path);
        }
        return true;
    }

    private static boolean moveFile(String from, String folder) {
        File f = new File(from);
        FileInputStream in = new FileInputStream(f);
        byte[] data;
        try {
            data = JARFile.readAll(in);
        } finally {
            try {
                in.close();
            } catch (java.io.IOException e) {
            }
        }
        String target = folder + f.getName();
        if (File.getFile(target).exists()
                || !com.nokia.mid.impl.jms.file.FileSystem.getFileSystem().createFile(target, data, 0, data.length)) {
            return false;
        }
        return f.delete();
    }

    /** Removes the suite's files and its registration. */
    public boolean delete() {
        int id = getMIDletId();
        File jad = File.getFile(getJADFilePath());
        if (jad.exists()) {
            jad.delete();
        }
        boolean deleted = super.delete();
        if (id > 0) {
            MIDletRegistry.unregister(id);
        }
        return deleted;
    }

    JADFile jad() {
        File f = File.getFile(getJADFilePath());
        if (!f.exists()) {
            return null;
        }
        FileInputStream in = new FileInputStream(f);
        try {
            return new JADFile(JARFile.readAll(in), f.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (java.io.IOException e) {
            }
        }
    }

    JARFile jar() {
        if (!exists()) {
            return null;
        }
        FileInputStream in = new FileInputStream(path);
        try {
            return new JARFile(in, path);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (java.io.IOException e) {
            }
        }
    }
}
