// Stand-in part: one end of an in-process local message link; what one end sends, the other receives whole.
package com.nokia.mid.s40.io;

import java.io.IOException;
import java.util.Vector;

final class MessageEndpoint implements LocalMessageProtocolConnection {

    /** Both ends' inboxes; closing either end closes the link. */
    static final class Link {
        final Vector[] inbox = { new Vector(), new Vector() };
        boolean closed;
    }

    private final Link link;
    private final int side;

    MessageEndpoint(Link link, int side) {
        this.link = link;
        this.side = side;
    }

    public LocalMessageProtocolMessage newMessage(byte[] data) {
        return new LocalMessageProtocolMessage(data);
    }

    public void send(byte[] data, int offset, int length) throws IOException {
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        synchronized (link) {
            if (link.closed) {
                throw new IOException("connection closed");
            }
            link.inbox[1 - side].addElement(copy);
            link.notifyAll();
        }
    }

    public void receive(LocalMessageProtocolMessage message) throws IOException {
        byte[] data;
        synchronized (link) {
            Vector in = link.inbox[side];
            while (in.isEmpty() && !link.closed) {
                try {
                    link.wait();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            if (in.isEmpty()) {
                throw new IOException("connection closed");
            }
            data = (byte[]) in.elementAt(0);
            in.removeElementAt(0);
        }
        byte[] buffer = message.getData();
        if (buffer != null && buffer.length >= data.length) {
            System.arraycopy(data, 0, buffer, 0, data.length);
            message.setData(buffer, data.length);
        } else {
            message.setData(data, data.length);
        }
    }

    public void close() {
        synchronized (link) {
            link.closed = true;
            link.notifyAll();
        }
    }
}
