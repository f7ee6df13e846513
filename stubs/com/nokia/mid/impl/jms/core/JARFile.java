// Stand-in for the phone's jms JAR reader: the archive's bytes, its manifest attributes and its entries.
package com.nokia.mid.impl.jms.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class JARFile {
    /** MIDP OTA status 907, Invalid JAR. */
    static final int INVALID_JAR = 907;

    final byte[] bytes;
    private final String path;
    private String mimeType;

    public JARFile(InputStream in, String path) {
        this(readAll(in), path);
    }

    public JARFile(byte[] raw, String path) {
        if (raw == null) {
            throw new InstallerException("No JAR data: " + path, INVALID_JAR);
        }
        this.bytes = raw;
        this.path = path;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** A descriptor made from the manifest, the JAR's size and its file name; null without a manifest. */
    public JADFile createJAD() {
        Attributes attributes = manifest();
        if (attributes == null) {
            return null;
        }
        JADFile jad = new JADFile();
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            jad.setProperty(e.getKey().toString(), (String) e.getValue());
        }
        jad.setProperty("MIDlet-Jar-URL", path.substring(path.lastIndexOf('\\') + 1));
        jad.setProperty("MIDlet-Jar-Size", Integer.toString(bytes.length));
        return jad;
    }

    Attributes manifest() {
        try {
            Manifest m = new JarInputStream(new ByteArrayInputStream(bytes)).getManifest();
            return m != null ? m.getMainAttributes() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The bytes of an entry ("/icon.png" or "icon.png"), or null. */
    byte[] getEntry(String name) {
        String wanted = name.startsWith("/") ? name.substring(1) : name;
        try {
            JarInputStream in = new JarInputStream(new ByteArrayInputStream(bytes));
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals(wanted)) {
                    return readAll(in);
                }
            }
        } catch (IOException e) {
            // a broken archive has no entries
        }
        return null;
    }

    static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new InstallerException("Cannot read JAR: " + e.getMessage(), INVALID_JAR);
        }
    }
}
