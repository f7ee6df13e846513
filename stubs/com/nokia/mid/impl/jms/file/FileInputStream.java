// Stand-in for the phone's jms file input stream: reads a local path through FileSystem; a missing file fails on read.
package com.nokia.mid.impl.jms.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileInputStream extends InputStream {
    private java.io.FileInputStream in;
    private final String path;

    public FileInputStream(String path) {
        this.path = path;
        try {
            in = new java.io.FileInputStream(FileSystem.toFile(path));
        } catch (FileNotFoundException e) {
            in = null;
        }
    }

    public FileInputStream(File file) {
        this(file.getPath());
    }

    private java.io.FileInputStream open() throws IOException {
        if (in == null) {
            throw new IOException("cannot read " + path);
        }
        return in;
    }

    public int read() throws IOException {
        return open().read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return open().read(b, off, len);
    }

    public int available() throws IOException {
        return open().available();
    }

    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
