package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * SMS through service 11 (SmsManager): finishing stops every listener; ServicesScriptTest runs the
 * SMS job from a script. MicroEmulator's WMA opens no sms:// connection (Connector.open gives null),
 * so it can neither send nor loop back; the test stands in for the operator's network with sms://
 * connections that hand a sent text to the connection listening on its port.
 */
public class SmsTest {
    static final List<String> sent = new CopyOnWriteArrayList<>();
    static final Map<Integer, Conn> listening = new ConcurrentHashMap<>();

    static int port(String url) {
        return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    }

    static final class Text implements TextMessage {
        String address;
        String payload;

        public String getAddress() {
            return address;
        }

        public void setAddress(String a) {
            address = a;
        }

        public Date getTimestamp() {
            return new Date();
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String p) {
            payload = p;
        }
    }

    static final class Conn implements MessageConnection {
        final String url;
        final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
        volatile MessageListener listener;

        Conn(String url) {
            this.url = url;
            if (url.startsWith("sms://:")) {
                listening.put(port(url), this);
            }
        }

        public Message newMessage(String type) {
            return newMessage(type, url);
        }

        public Message newMessage(String type, String address) {
            Text t = new Text();
            t.address = address;
            return t;
        }

        public void send(Message m) {
            Text t = (Text) m;
            sent.add(t.address + " " + t.payload);
            Conn to = listening.get(port(t.address));
            if (to != null) {
                Text in = new Text();
                in.address = "sms://+100";
                in.payload = t.payload;
                to.inbox.add(in);
                if (to.listener != null) {
                    to.listener.notifyIncomingMessage(to);
                }
            }
        }

        public Message receive() throws java.io.InterruptedIOException {
            try {
                return inbox.take();
            } catch (InterruptedException e) {
                throw new java.io.InterruptedIOException();
            }
        }

        public void setMessageListener(MessageListener l) {
            listener = l;
        }

        public int numberOfSegments(Message m) {
            return 1;
        }

        public void close() {
            listening.remove(port(url), this);
        }
    }

    private static boolean network;

    @BeforeClass
    public static synchronized void network() throws Exception {
        Emulator.start();
        if (network) {
            return;
        }
        network = true;
        assertNull(Connector.open("sms://:1"));
        ImplFactory.registerGCF("sms", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                return new Conn(name);
            }
        });
    }

    @Test
    public void finishingStopsEveryListener() throws Exception {
        SmsManager sms = new SmsManager();
        assertTrue(sms.handleCommand(6001, null));
        assertTrue(sms.handleCommand(6002, null));
        sms.onFinish(null);
        assertFalse(listening.containsKey(6001));
        assertFalse(listening.containsKey(6002));
    }
}
