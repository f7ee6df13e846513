// Stand-in for the phone's jms file system: local paths such as "c\dir\name" on a real folder (system property jms.root).
package com.nokia.mid.impl.jms.file;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;

public class FileSystem {
    private static final FileSystem INSTANCE = new FileSystem();
    private static final String ATTRIBUTES = "attributes.properties";

    public static FileSystem getFileSystem() {
        return INSTANCE;
    }

    /** The phone's well-known folders: 12 and 13 hold installed suites, 14 is the memory card; others are unknown. */
    public String getSystemFilePath(int id) {
        switch (id) {
        case 12:
            return "c\\suites\\";
        case 13:
            return "e\\suites\\";
        case 14:
            return "e\\";
        default:
            return null;
        }
    }

    /** Creates a new file holding len bytes of data from off; false when it exists or cannot be made. */
    public boolean createFile(String path, byte[] data, int off, int len) {
        java.io.File f = toFile(path);
        try {
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            if (!f.createNewFile()) {
                return false;
            }
            if (data != null) {
                RandomAccessFile out = new RandomAccessFile(f, "rw");
                try {
                    out.write(data, off, len);
                } finally {
                    out.close();
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean mkdir(String path) {
        return toFile(path).mkdirs();
    }

    static java.io.File root() {
        String dir = System.getProperty("jms.root");
        java.io.File root = new java.io.File(dir != null ? dir : System.getProperty("java.io.tmpdir") + "/jms");
        root.mkdirs();
        return root;
    }

    static java.io.File toFile(String path) {
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return new java.io.File(root(), p);
    }

    // File attributes (bit 1 read-only, 2 hidden, 4 system) live in one table beside the roots.
    static synchronized int getAttributes(String path) {
        String v = loadAttributes().getProperty(key(path));
        return v != null ? Integer.parseInt(v) : 0;
    }

    static synchronized void setAttributes(String path, int attributes) throws IOException {
        Properties p = loadAttributes();
        if (attributes == 0) {
            p.remove(key(path));
        } else {
            p.setProperty(key(path), Integer.toString(attributes));
        }
        java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(root(), ATTRIBUTES));
        try {
            p.store(out, null);
        } finally {
            out.close();
        }
    }

    private static String key(String path) {
        return toFile(path).getAbsolutePath();
    }

    private static Properties loadAttributes() {
        Properties p = new Properties();
        java.io.File f = new java.io.File(root(), ATTRIBUTES);
        if (f.exists()) {
            try {
                java.io.FileInputStream in = new java.io.FileInputStream(f);
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // an unreadable table counts as empty
            }
        }
        return p;
    }
}
