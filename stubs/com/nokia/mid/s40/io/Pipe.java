// Stand-in part: a one-way in-process byte queue, the wire of a local stream link.
package com.nokia.mid.s40.io;

import java.io.IOException;

final class Pipe {
    private byte[] buf = new byte[256];
    private int head;
    private int count;
    private boolean closed;

    synchronized void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (head + count + len > buf.length) {
            byte[] n = count + len > buf.length ? new byte[(count + len) * 2] : buf;
            System.arraycopy(buf, head, n, 0, count);
            buf = n;
            head = 0;
        }
        System.arraycopy(b, off, buf, head + count, len);
        count += len;
        notifyAll();
    }

    /** Blocks until bytes arrive; -1 once the pipe is closed and empty. */
    synchronized int read(byte[] b, int off, int len) throws IOException {
        while (count == 0 && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException("interrupted");
            }
        }
        if (count == 0) {
            return -1;
        }
        int n = Math.min(len, count);
        System.arraycopy(buf, head, b, off, n);
        head += n;
        count -= n;
        return n;
    }

    synchronized int available() {
        return count;
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }
}
