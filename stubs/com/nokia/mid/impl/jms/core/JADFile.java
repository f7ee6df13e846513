// Stand-in for the phone's jms JAD parser: "Name: value" lines, checked for the attributes MIDP requires of a descriptor.
package com.nokia.mid.impl.jms.core;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public class JADFile {
    /** MIDP OTA status 906, Invalid Descriptor. */
    static final int INVALID_DESCRIPTOR = 906;
    private static final String[] REQUIRED = {"MIDlet-Name", "MIDlet-Vendor", "MIDlet-Version", "MIDlet-Jar-URL",
        "MIDlet-Jar-Size"};

    private final Vector names = new Vector();
    private final Hashtable values = new Hashtable();
    private int errorCode;

    public JADFile(byte[] raw, String path) {
        String text;
        try {
            text = new String(raw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = new String(raw);
        }
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            int colon = line.indexOf(':');
            if (colon > 0) {
                setProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            start = end + 1;
        }
    }

    JADFile() {
    }

    public String getProperty(String name) {
        return (String) values.get(name);
    }

    void setProperty(String name, String value) {
        if (!values.containsKey(name)) {
            names.addElement(name);
        }
        values.put(name, value);
    }

    public boolean validate() {
        errorCode = 0;
        for (int i = 0; i < REQUIRED.length; i++) {
            String v = getProperty(REQUIRED[i]);
            if (v == null || v.length() == 0) {
                errorCode = INVALID_DESCRIPTOR;
            }
        }
        try {
            Integer.parseInt(getProperty("MIDlet-Jar-Size"));
        } catch (RuntimeException e) {
            errorCode = INVALID_DESCRIPTOR;
        }
        return errorCode == 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    byte[] toBytes() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            sb.append(name).append(": ").append(values.get(name)).append('\n');
        }
        try {
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return sb.toString().getBytes();
        }
    }
}
