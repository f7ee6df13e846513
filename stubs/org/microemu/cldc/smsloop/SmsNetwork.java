// Stand-in for the operator's SMS network, which MicroEmulator's WMA leaves out (its sms:// gives no connection): a text sent to a port comes back to this phone's connection listening on that port.
package org.microemu.cldc.smsloop;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Installs itself as the sms protocol handler. A send to a port with no listening connection here
 * is dropped without error.
 */
public class SmsNetwork implements ImplementationInitialization {
    /** The server connections by port. */
    public static final Hashtable listening = new Hashtable();

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                return new Conn(name);
            }
        });
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    static Integer port(String url) {
        return Integer.valueOf(url.substring(url.lastIndexOf(':') + 1));
    }

    static final class Text implements TextMessage {
        private String address;
        private String payload;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        /**
         * Gives a new Date on each call, not the time the message was sent.
         */
        public Date getTimestamp() {
            return new Date();
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String payload) {
            this.payload = payload;
        }
    }

    public static final class Conn implements MessageConnection {
        private final String url;
        private final Vector inbox = new Vector();
        private MessageListener listener;

        Conn(String url) {
            this.url = url;
            if (url.startsWith("sms://:")) {
                listening.put(port(url), this);
            }
        }

        /**
         * The type is ignored, so every message made here is a TextMessage, whereas WMA gives a
         * BinaryMessage for the binary type.
         */
        public Message newMessage(String type) {
            return new Text(url);
        }

        public Message newMessage(String type, String address) {
            return new Text(address);
        }

        /** The text goes to the connection listening on its port, from the number it was sent to. */
        public void send(Message message) {
            Text text = (Text) message;
            String address = text.getAddress();
            Conn to = (Conn) listening.get(port(address));
            if (to != null) {
                Text in = new Text(address.substring(0, address.lastIndexOf(':')));
                in.setPayloadText(text.getPayloadText());
                MessageListener l;
                synchronized (to.inbox) {
                    to.inbox.addElement(in);
                    to.inbox.notifyAll();
                    l = to.listener;
                }
                if (l != null) {
                    l.notifyIncomingMessage(to);
                }
            }
        }

        public Message receive() throws IOException {
            synchronized (inbox) {
                while (inbox.isEmpty()) {
                    try {
                        inbox.wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                Message m = (Message) inbox.elementAt(0);
                inbox.removeElementAt(0);
                return m;
            }
        }

        public void setMessageListener(MessageListener listener) {
            synchronized (inbox) {
                this.listener = listener;
            }
        }

        /**
         * Always one, however long the text, whereas WMA counts the segments the message needs, or
         * gives 0 if it cannot be sent.
         */
        public int numberOfSegments(Message message) {
            return 1;
        }

        public void close() {
            if (url.startsWith("sms://:") && listening.get(port(url)) == this) {
                listening.remove(port(url));
            }
        }
    }
}
