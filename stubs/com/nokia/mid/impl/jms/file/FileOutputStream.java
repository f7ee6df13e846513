// Stand-in for the phone's jms file output stream: writes a local path through FileSystem, with seek and truncate.
package com.nokia.mid.impl.jms.file;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileOutputStream extends OutputStream {
    private final RandomAccessFile out;

    /** create makes the file when it is missing; append starts at its end, otherwise writing starts at 0. */
    public FileOutputStream(String path, boolean create, boolean append) throws IOException {
        java.io.File f = FileSystem.toFile(path);
        if (!f.exists() && !create) {
            throw new IOException("no such file: " + path);
        }
        if ((FileSystem.getAttributes(path) & 1) != 0) {
            throw new IOException("read-only: " + path);
        }
        out = new RandomAccessFile(f, "rw");
        if (append) {
            out.seek(out.length());
        }
    }

    public void seek(int offset) throws IOException {
        out.seek(offset);
    }

    public void truncate(int size) throws IOException {
        out.setLength(size);
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void close() throws IOException {
        out.close();
    }
}
