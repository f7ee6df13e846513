// Stand-in for the phone's jms file entry: a local path on the folder that FileSystem maps; .jar entries are MIDlet suites.
package com.nokia.mid.impl.jms.file;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import com.nokia.mid.impl.jms.core.MIDletSuite;

public class File {
    protected String path;

    public File(String path) {
        this.path = path;
    }

    public static File getFile(String path) {
        return path.toLowerCase().endsWith(".jar") ? new MIDletSuite(path) : new File(path);
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        String p = path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('\\') + 1);
    }

    public boolean exists() {
        return FileSystem.toFile(path).exists();
    }

    public boolean isDirectory() {
        return FileSystem.toFile(path).isDirectory();
    }

    public long getSize() {
        return FileSystem.toFile(path).length();
    }

    public boolean delete() {
        int attributes = getAttributes();
        if (!FileSystem.toFile(path).delete()) {
            return false;
        }
        try {
            if (attributes != 0) {
                FileSystem.setAttributes(path, 0);
            }
        } catch (IOException e) {
            // the file is gone; a stale attribute entry does no harm
        }
        return true;
    }

    /** Renames within the same folder; the entry then stands for the new name. */
    public boolean rename(String newName) {
        String dir = path.substring(0, path.lastIndexOf('\\') + 1);
        String target = dir + newName;
        if (FileSystem.toFile(target).exists() || !FileSystem.toFile(path).renameTo(FileSystem.toFile(target))) {
            return false;
        }
        try {
            int attributes = getAttributes();
            FileSystem.setAttributes(path, 0);
            path = target;
            FileSystem.setAttributes(path, attributes);
        } catch (IOException e) {
            path = target;
        }
        return true;
    }

    public int getAttributes() {
        return FileSystem.getAttributes(path);
    }

    public void setAttributes(int attributes) throws IOException {
        if (!exists()) {
            throw new IOException("no such file: " + path);
        }
        FileSystem.setAttributes(path, attributes);
    }

    /** The folder's entries whose names match filter ("*" is any run of characters), sorted by name. */
    public File[] listContents(boolean recursive, String filter) {
        String[] names = FileSystem.toFile(path).list();
        if (names == null) {
            return null;
        }
        Arrays.sort(names);
        String dir = path.endsWith("\\") || path.length() == 0 ? path : path + "\\";
        Vector found = new Vector();
        for (int i = 0; i < names.length; i++) {
            File f = getFile(dir + names[i]);
            if (filter == null || matches(filter, 0, names[i], 0)) {
                found.addElement(f);
            }
        }
        File[] result = new File[found.size()];
        found.copyInto(result);
        return result;
    }

    private static boolean matches(String pattern, int p, String name, int n) {
        if (p == pattern.length()) {
            return n == name.length();
        }
        if (pattern.charAt(p) == '*') {
            for (int i = n; i <= name.length(); i++) {
                if (matches(pattern, p + 1, name, i)) {
                    return true;
                }
            }
            return false;
        }
        return n < name.length() && Character.toLowerCase(pattern.charAt(p)) == Character.toLowerCase(name.charAt(n))
                && matches(pattern, p + 1, name, n + 1);
    }
}
