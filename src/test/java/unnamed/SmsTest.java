package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.smsloop.SmsNetwork;

/**
 * SMS through service 11 (SmsManager): finishing stops every listener, a receive closes its
 * connection; ServicesScriptTest runs the SMS job from a script. MicroEmulator's WMA opens no sms:// connection (Connector.open gives null),
 * so the operator's network stand-in in stubs/ (SmsNetwork) carries the texts, as the start command
 * switches it on.
 */
public class SmsTest {
    /**
     * Set once the network is registered; each later call only starts the emulator.
     */
    private static boolean network;

    @BeforeClass
    public static synchronized void network() throws Exception {
        Emulator.start();
        if (network) {
            return;
        }
        network = true;
        assertNull(Connector.open("sms://:1"));
        new SmsNetwork().registerImplementation(null);
    }

    @Test
    public void finishingStopsEveryListener() throws Exception {
        SmsManager sms = new SmsManager();
        assertTrue(sms.listen(6001, null));
        assertTrue(sms.listen(6002, null));
        // Finishing drops every listener this manager started, whatever its port.
        sms.onFinish(null);
        assertFalse(SmsNetwork.listening.containsKey(6001));
        assertFalse(SmsNetwork.listening.containsKey(6002));
    }

    @Test
    public void aReceiveClosesItsConnection() throws Exception {
        SmsManager sms = new SmsManager();
        // Receiving opens a listener on 6003 until a message arrives.
        sms.receiveMessage("sms://:6003", null);
        assertTrue(SmsNetwork.listening.containsKey(6003));
        MessageConnection to = (MessageConnection) Connector.open("sms://+1:6003");
        to.send(to.newMessage(MessageConnection.TEXT_MESSAGE));
        to.close();
        // The listener closes on another thread once the message arrives.
        StartTest.await(() -> !SmsNetwork.listening.containsKey(6003));
    }
}
