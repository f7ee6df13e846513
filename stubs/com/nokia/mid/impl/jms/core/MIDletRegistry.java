// Stand-in for the phone's jms MIDlet registry: installed suites (id, JAR path, type) kept in a table in the jms folder.
package com.nokia.mid.impl.jms.core;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileInputStream;
import com.nokia.mid.impl.jms.file.FileOutputStream;

public class MIDletRegistry {
    private static final String TABLE = "registry.properties";
    private static final MIDletRegistry INSTANCE = new MIDletRegistry();

    public static MIDletRegistry getMIDletRegistry() {
        return INSTANCE;
    }

    public MIDletSuite findMIDletSuite(String vendor, String name) {
        Properties table = load();
        for (Enumeration e = table.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith("path.")) {
                MIDletSuite suite = new MIDletSuite(table.getProperty(key));
                if (vendor != null && vendor.equals(suite.getJADProperty("MIDlet-Vendor"))
                        && name != null && name.equals(suite.getJADProperty("MIDlet-Name"))) {
                    return suite;
                }
            }
        }
        return null;
    }

    public String getJADProperty(int id, String key) {
        MIDletSuite suite = MIDletSuite.getMIDletSuite(id);
        return suite != null ? suite.getJADProperty(key) : null;
    }

    /** The type the suite was installed with; -1 when no such suite. */
    public int getMIDletType(int id) {
        String type = load().getProperty("type." + id);
        return type != null ? Integer.parseInt(type) : -1;
    }

    static synchronized int register(String jarPath, int type) {
        Properties table = load();
        int id = Integer.parseInt(table.getProperty("next", "1"));
        table.setProperty("next", Integer.toString(id + 1));
        table.setProperty("path." + id, jarPath);
        table.setProperty("type." + id, Integer.toString(type));
        save(table);
        return id;
    }

    static synchronized void unregister(int id) {
        Properties table = load();
        table.remove("path." + id);
        table.remove("type." + id);
        save(table);
    }

    static synchronized void move(int id, String jarPath) {
        Properties table = load();
        table.setProperty("path." + id, jarPath);
        save(table);
    }

    static synchronized String pathOf(int id) {
        return load().getProperty("path." + id);
    }

    /** The id of the suite installed from this JAR path, or 0. */
    static synchronized int idOf(String jarPath) {
        Properties table = load();
        for (Enumeration e = table.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith("path.") && table.getProperty(key).equalsIgnoreCase(jarPath)) {
                return Integer.parseInt(key.substring(5));
            }
        }
        return 0;
    }

    private static Properties load() {
        Properties table = new Properties();
        if (File.getFile(TABLE).exists()) {
            FileInputStream in = new FileInputStream(TABLE);
            try {
                table.load(in);
            } catch (IOException e) {
                // an unreadable table counts as empty
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return table;
    }

    private static void save(Properties table) {
        try {
            FileOutputStream out = new FileOutputStream(TABLE, true, false);
            try {
                out.truncate(0);
                table.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new InstallerException("Cannot write the registry: " + e.getMessage(), -1);
        }
    }
}
