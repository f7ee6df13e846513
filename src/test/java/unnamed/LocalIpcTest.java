/*
 * Opens in-process local message and stream servers through Connector and reaches them through the
 * program's connection service 16 and byte-stream service 19. A shared Suite is built once, with
 * the emulator's display and services 6 and 9 added before 16. Stream tests run a peer thread that
 * accepts one connection and answers, while the test acts as the client through the service.
 * versionMessage builds a big-endian tagged structure as a peer would send it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;
import com.nokia.mid.s40.io.LocalStreamProtocolConnection;
import com.nokia.mid.s40.io.LocalStreamProtocolServerConnection;

/** Local IPC (service 16, SApiConnection, and service 19) over the in-process local protocols: messages, shared memory, streams. */
public class LocalIpcTest {
    /**
     * Shared by every test; built once in registerServices.
     */
    private static Suite suite;
    private static ServerConnection sapi;

    @BeforeClass
    public static void registerServices() {
        Emulator.start();
        suite = new Suite();
        suite.addObject(2, Emulator.display());
        suite.addInstanceOfClass(2, 6);
        suite.addInstanceOfClass(2, 9);
        assertTrue(suite.addInstanceOfClass(2, 16));
        // Service 16 is read back as a ServerConnection, and its onCreate is called with the suite
        // before any test uses it.
        sapi = (ServerConnection) suite.getService(16);
        ((SuiteService) sapi).onCreate(suite);
    }

    /**
     * The peer's ProtocolVersion message: event { name=Common, message { name=ProtocolVersion,
     * key=value, then the extra fields } }.
     */
    static byte[] versionMessage(String key, String value, boolean extra) {
        BigEndianWriter w = new BigEndianWriter();
        w.openStruct("event");
        // Sized strings count their terminating zero byte: "Common" is 6 characters, so 7.
        w.writeTaggedSized((byte) 13, "name", "Common".length() + 1);
        w.writeCString("Common");
        w.openStruct("message");
        w.writeTaggedSized((byte) 13, "name", "ProtocolVersion".length() + 1);
        w.writeCString("ProtocolVersion");
        // The key's value is written with tag 10, sized the same way as the names.
        w.writeTaggedSized((byte) 10, key, value.length() + 1);
        w.writeCString(value);
        if (extra) {
            w.writeTagged((byte) 6, "count");
            w.writeInt(7);
            w.writeArrayHeader("ids", (byte) 6, 8);
            w.writeInt(1);
            w.writeInt(2);
        }
        // Each popTag with 14 followed by a zero int closes one open struct: first message, then
        // event.
        w.popTag((byte) 14);
        w.writeInt(0);
        w.popTag((byte) 14);
        w.writeInt(0);
        return w.buffer.toByteArray();
    }


    @Test(timeout = 10000)
    public void aClientConnectionCannotCreateSharedMemory() throws Exception {
        LocalMessageProtocolServerConnection server =
                (LocalMessageProtocolServerConnection) Connector.open("localmsg://:memory");
        // The server side is opened with a colon before the name, the client without.
        ServerConnection client = sapi.newConnection("localmsg://memory", null);
        // A local message connection connects with a null result yet has a connection object; only
        // the shared-memory create is refused, giving false for a client.
        assertNull(client.connect());
        assertNotNull(client.getConnection());
        assertFalse(SharedMemoryBase.forConnection(client).create(8));
        client.close();
        server.close();
    }

    @Test(timeout = 10000)
    public void aServerOpensOnceHoweverOftenItIsNamed() {
        ServerConnection server = sapi.newConnection("localmsg://:twice;type=x.y", null);
        assertNull(server.connect());
        assertNull(server.connect());
        StringBuilder log = new StringBuilder();
        // Joins every buffered log line up to size; the joined log is the assertion message, so a
        // failure shows it.
        for (int i = 0; i < Logger.logBuffer.size; i++) {
            log.append(Logger.logBuffer.get(i));
        }
        // the phone refuses a second server of the name, so an open made again shows in the log
        assertEquals(log.toString(), -1, log.indexOf("already open: localmsg://twice"));
        server.close();
    }

    @Test(timeout = 10000)
    public void streamConnectionCarriesBytesBothWays() throws Exception {
        final LocalStreamProtocolServerConnection server =
                (LocalStreamProtocolServerConnection) Connector.open("localstream://:echo");
        Thread peer = new Thread() {
            public void run() {
                try {
                    LocalStreamProtocolConnection c = server.acceptAndOpen();
                    DataInputStream in = c.openDataInputStream();
                    DataOutputStream out = c.openDataOutputStream();
                    out.writeUTF(in.readUTF().toUpperCase());
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        peer.start();
        ServerConnection client = sapi.newConnection("localstream://echo", null);
        // Unlike the message connection, a stream connection returns a non-null value from
        // connect.
        assertNotNull("its local name", client.connect());
        DataOutputStream out = client.openOutput();
        out.writeUTF("ping");
        out.flush();
        assertEquals("PING", client.openInput().readUTF());
        client.close();
        server.close();
    }
    @Test(timeout = 10000)
    public void aSessionReadWaitsOnlyForTheBytesItLacks() throws Exception {
        final LocalStreamProtocolServerConnection server =
                (LocalStreamProtocolServerConnection) Connector.open("localstream://:part");
        Thread peer = new Thread() {
            public void run() {
                try {
                    LocalStreamProtocolConnection c = server.acceptAndOpen();
                    // Four bytes first, then one more only after the client has written a byte
                    // back.
                    c.openOutputStream().write(new byte[] { 9, 0, 0, 1 });
                    c.openInputStream().read(); // the reader has taken its first byte
                    c.openOutputStream().write(2);
                    c.openInputStream().read(); // open until the reader closes
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        peer.start();
        ServerConnection client = sapi.newConnection("localstream://part", null);
        client.connect();
        final DataReader in = client.openInput();
        // Waits for all four bytes to arrive before reading.
        StartTest.await(() -> in.available() == 4);
        assertEquals(9, in.readByte()); // the three bytes after it stay buffered
        client.openOutput().write(0);
        // Takes the three buffered bytes 0, 0, 1 and waits only for the 2 the peer sends after the
        // client's byte: 0x00000102 = 258.
        assertEquals(0x102, in.readInt());
        client.close();
        server.close();
    }

    @Test(timeout = 10000)
    public void byteStreamServiceOpensStreamsByName() throws Exception {
        final LocalStreamProtocolServerConnection server =
                (LocalStreamProtocolServerConnection) Connector.open("localstream://:bytes");
        Thread peer = new Thread() {
            public void run() {
                try {
                    LocalStreamProtocolConnection c = server.acceptAndOpen();
                    DataInputStream in = c.openDataInputStream();
                    byte[] b = new byte[3];
                    in.readFully(b);
                    c.openOutputStream().write(new byte[] { b[2], b[1], b[0] });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        peer.start();
        assertTrue(suite.addInstanceOfClass(2, 19));
        ByteStream streams = (ByteStream) suite.getService(19);
        // No server is listening on that name, so open returns null.
        assertNull("no such server", streams.open("localstream://nobody"));
        ByteStream s = streams.open("localstream://bytes");
        // Sends bytes 1, 2, 3 from offset 1; the peer returns them reversed as 3, 2, 1.
        s.write(new byte[] { 0, 1, 2, 3 }, 1, 3);
        byte[] back = new byte[3];
        // Reads may return fewer bytes than asked, so it loops until all three are in.
        for (int n = 0; n < 3;) {
            n += s.read(back, n, 3 - n);
        }
        assertArrayEquals(new byte[] { 3, 2, 1 }, back);
        server.close();
    }
}
