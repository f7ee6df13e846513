// Stand-in for the Series 40 shared memory: a byte area registered by name in this JVM, opened by name from the other side.
package com.nokia.mid.s40.io;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;

public class SharedLocalProtocolMemory {
    private static final Hashtable regions = new Hashtable();
    private static int lastId;

    /** The shared area and how many handles hold it; it is unregistered when the last one closes. */
    private static final class Region {
        final String uri;
        final byte[] data;
        int users;

        Region(String uri, int size) {
            this.uri = uri;
            this.data = new byte[size];
        }
    }

    private Region region;
    private final int mode;

    private SharedLocalProtocolMemory(Region region, int mode) {
        this.region = region;
        this.mode = mode;
        region.users++;
    }

    public static SharedLocalProtocolMemory create(int size) throws IOException {
        if (size <= 0) {
            throw new IOException("bad size " + size);
        }
        synchronized (regions) {
            Region r = new Region("localmem://" + (++lastId), size);
            regions.put(r.uri, r);
            return new SharedLocalProtocolMemory(r, Connector.READ_WRITE);
        }
    }

    public static SharedLocalProtocolMemory open(LocalMessageProtocolConnection connection, String uri, int mode)
            throws IOException {
        synchronized (regions) {
            Region r = (Region) regions.get(uri);
            if (r == null) {
                throw new IOException("no shared memory " + uri);
            }
            return new SharedLocalProtocolMemory(r, mode);
        }
    }

    /** Offers the area to the peer of the connection; the peer opens it by its URI. */
    public void attach(LocalMessageProtocolConnection connection, int mode) throws IOException {
        // The only checks are that the area is still open and that a connection is given. The mode
        // is ignored and nothing is passed over the connection, so in this stub the peer can reach
        // the area only by calling open with its URI.
        checkOpen();
        if (connection == null) {
            throw new IOException("no connection");
        }
    }

    public String getURI() throws IOException {
        return checkOpen().uri;
    }

    public int getSize() throws IOException {
        return checkOpen().data.length;
    }

    public byte[] read(int length, int offset) throws IOException {
        Region r = checkOpen();
        byte[] out = new byte[length];
        synchronized (r) {
            System.arraycopy(r.data, offset, out, 0, length);
        }
        return out;
    }

    public void write(byte[] data, int length, int offset) throws IOException {
        Region r = checkOpen();
        if (mode == Connector.READ) {
            throw new IOException("shared memory opened read-only");
        }
        synchronized (r) {
            System.arraycopy(data, 0, r.data, offset, length);
        }
    }

    public void close() {
        synchronized (regions) {
            if (region != null && --region.users == 0) {
                regions.remove(region.uri);
            }
            region = null;
        }
    }

    private Region checkOpen() throws IOException {
        Region r = region;
        if (r == null) {
            throw new IOException("shared memory closed");
        }
        return r;
    }
}
