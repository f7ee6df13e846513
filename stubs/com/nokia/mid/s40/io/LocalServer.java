// Stand-in part: the common server side of the in-process local protocols (pending clients, registry entry).
package com.nokia.mid.s40.io;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

abstract class LocalServer implements ServiceArchitectureServerConnection {
    private final String key;
    private final Vector pending = new Vector();
    private boolean closed;

    LocalServer(String key) {
        this.key = key;
    }

    /** Makes the pair of endpoints for a new client, queues the server's end, returns the client's end. */
    abstract Connection connect(String localName) throws IOException;

    final synchronized void offer(Object serverEnd) throws IOException {
        if (closed) {
            throw new ConnectionNotFoundException("local server closed: " + key);
        }
        pending.addElement(serverEnd);
        notifyAll();
    }

    final synchronized Object take() throws IOException {
        while (pending.isEmpty() && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException("interrupted");
            }
        }
        if (closed) {
            throw new IOException("connection closed");
        }
        Object end = pending.elementAt(0);
        pending.removeElementAt(0);
        return end;
    }

    /**
     * In this stub, registering only checks that the server is still open: the type, versions,
     * metadata encoding and metadata are all ignored and nothing is recorded anywhere, whereas a
     * service architecture server on the phone registers itself in the service registry.
     */
    public final synchronized void registerWithServiceRegistry(String type, String versions, String metadataEncoding,
            byte[] metadata) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
    }

    public final void close() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        LocalConnector.remove(key, this);
    }
}

final class MessageServer extends LocalServer implements LocalMessageProtocolServerConnection {
    MessageServer(String key) {
        super(key);
    }

    Connection connect(String localName) throws IOException {
        MessageEndpoint.Link link = new MessageEndpoint.Link();
        offer(new MessageEndpoint(link, 1));
        return new MessageEndpoint(link, 0);
    }

    public LocalMessageProtocolConnection acceptAndOpen() throws IOException {
        return (LocalMessageProtocolConnection) take();
    }
}

final class StreamServer extends LocalServer implements LocalStreamProtocolServerConnection {
    StreamServer(String key) {
        super(key);
    }

    Connection connect(String localName) throws IOException {
        Pipe up = new Pipe();
        Pipe down = new Pipe();
        offer(new StreamEndpoint(localName + "s", up, down));
        return new StreamEndpoint(localName, down, up);
    }

    public LocalStreamProtocolConnection acceptAndOpen() throws IOException {
        return (LocalStreamProtocolConnection) take();
    }
}
