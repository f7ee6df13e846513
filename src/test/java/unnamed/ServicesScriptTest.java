/*
 * JUnit tests that drive the platform's services from script bytecode: each test builds a module
 * with ModuleBuilder, runs it through NativesTest's run helper, and compares the list the script
 * filled with what the Java side saw. bootApp sets the service properties, clears Suite's cached
 * service classes and boots the "app" module once; restore undoes all of it after the last test.
 * Tests that wait for callbacks build handleEvent with next and runPart, so that later "get",
 * "next" or "delete" events sent through send can read global 0 or run follow-up steps. The file,
 * SMS, content handler, suite and local message tests share files under Emulator.fsRoot and the
 * SMS network's listening map.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.NativesTest.ADD;
import static unnamed.NativesTest.BTOO;
import static unnamed.NativesTest.ITOL;
import static unnamed.NativesTest.ITOO;
import static unnamed.NativesTest.LOAD;
import static unnamed.NativesTest.LTOO;
import static unnamed.NativesTest.NULL;
import static unnamed.NativesTest.ORET;
import static unnamed.NativesTest.POP;
import static unnamed.NativesTest.STORE;
import static unnamed.NativesTest.list;
import static unnamed.NativesTest.run;
import static unnamed.NativesTest.script;
import static unnamed.StartTest.await;
import static unnamed.StartTest.boot;
import static unnamed.StartTest.module;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.smsloop.SmsNetwork;

import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;
import com.sun.net.httpserver.HttpServer;

/**
 * The platform services as a script reaches them: each test installs a module whose
 * handleEvent calls the service natives and returns what they answer in a list (see NativesTest).
 */
public class ServicesScriptTest {

    /** The platform's properties that let Client register each service (s40cp.emulator: JMS, as on the emulator). */
    static final String[] PROPERTIES = {"microedition.io.file.FileConnection.version", "microedition.chapi.version",
        "microedition.location.version", "com.nokia.mid.ui.orientation.version", "com.nokia.mid.midlet.mode", "s40cp.emulator"};

    /**
     * Copy of every system property taken before bootApp changes them, so restore can tell which
     * of PROPERTIES existed and put back their values.
     */
    static final Properties saved = new Properties();
    /**
     * First element of Logger's bitFlags as it was before the properties were set and the app
     * booted; restore writes it back.
     */
    static int savedFlags;

    /** Suite keeps each service class it looked up for the whole JVM; a test that changes the platform's properties starts it afresh. */
    static void forgetServiceClasses() throws Exception {
        // Nulling the static table makes Suite look the service classes up again. It runs before
        // boot, so the new properties take effect, and after restore, so later suites do not keep
        // this suite's classes.
        StartTest.field(Suite.class, "classTable").set(null, null);
    }

    @BeforeClass
    public static void bootApp() throws Exception {
        // StartTest.save pairs with StartTest.restore in the after-class method; it must come
        // before any property is changed.
        StartTest.save();
        saved.putAll(System.getProperties());
        // Read before the loop and the boot, so the value restored is the one from before this
        // suite.
        savedFlags = ((int[]) StartTest.field(Logger.class, "bitFlags").get(null))[0];
        for (String p : PROPERTIES) {
            // Each property is set to "1.0", except the MIDlet mode, which is set to "active".
            System.setProperty(p, p.equals("com.nokia.mid.midlet.mode") ? "active" : "1.0");
        }
        // Points the JMS root at the emulator's file root, the same tree the tests read files
        // from.
        System.setProperty("jms.root", Emulator.fsRoot.getPath());
        forgetServiceClasses();
        // The log path given here is the file filesAndTheLogFile reads back under Emulator.fsRoot
        // as c/client_log.txt.
        boot("Helium-Start-Module", "app", "logpath", "file:///c/client_log.txt");
        // Boot finishes asynchronously; tests start only once the "app" module is registered.
        await(() -> module("app") != null);
    }

    @AfterClass
    public static void restore() throws Exception {
        // The app is stopped before the state and properties it relied on are restored.
        StartTest.stop();
        StartTest.restore();
        forgetServiceClasses();
        ((int[]) StartTest.field(Logger.class, "bitFlags").get(null))[0] = savedFlags; // s40cp.emulator's flag
        for (String p : PROPERTIES) {
            // A property that did not exist before the suite is cleared rather than set, since
            // setProperty cannot express absence.
            if (saved.containsKey(p)) {
                System.setProperty(p, saved.getProperty(p));
            } else {
                System.clearProperty(p);
            }
        }
    }

    /**
     * Opcodes this file uses beside the ones imported from NativesTest; each goes into the
     * bytecode as given.
     */
    static final int GET_GLOBAL = 110, SET_GLOBAL = 114, FUNC = -82, ILOAD = 99, RET = -93;

    /** A module with object globals: global 0 is the list that "run" returns and the callbacks add to. */
    static ModuleBuilder steps(String name, int globals) {
        ModuleBuilder b = new ModuleBuilder(name);
        // Object globals the module reserves; the local-message test asks for 2 because global 1
        // holds its connection.
        b.objectGlobals = globals;
        return b;
    }

    /** A callback that adds its object argument at the given local to global 0. */
    static void keep(ModuleBuilder b, String signature, int args, int local, int convert) {
        b.fn(signature, args).op(GET_GLOBAL, 0);
        // A convert of 0 means the argument is already an object and is loaded as is. Otherwise it
        // is an int or boolean loaded with ILOAD and turned into an object by the given op, so
        // sent(boolean) with BTOO adds "true".
        if (convert == 0) {
            b.op(LOAD, local);
        } else {
            b.op(ILOAD, local).op(convert);
        }
        // POP drops what the list add leaves on the stack, so the void callback returns with an
        // empty stack.
        b.nat(ADD).op(POP).op(RET);
    }

    /**
     * Starts handleEvent: "get" returns global 0, "next" runs the (short) body that follows, up to
     * {@link #runPart}; returns the jump that runPart closes.
     */
    static int next(ModuleBuilder b) {
        // Native 2 compares argument 0 with "get"; a match returns global 0, the list that the run
        // body and the callbacks fill.
        b.fn("Object handleEvent(String, Object)", 2).op(LOAD, 0).str("get").nat(2);
        // ifFalse gives the position of a forward jump, later patched by here() to land on the
        // next check.
        int j = b.ifFalse();
        b.op(GET_GLOBAL, 0).op(ORET).here(j).op(LOAD, 0).str("next").nat(2);
        // This jump is left open and is returned; runPart patches it so that any event other than
        // "get" or "next" falls through to the run body.
        j = b.ifFalse();
        b.nat(112);
        return j;
    }

    /** Ends the "next" body; what follows is the "run" body, whose list becomes global 0. */
    static void runPart(ModuleBuilder b, int next) {
        // Forward jumps hold a signed byte offset. A "next" body opened at position 40 may
        // therefore end no later than position 166, or the assertion fails.
        assertTrue("a jump reaches 127 bytes", b.pc() + 1 - next <= 127);
        // ORET returns what the "next" body left on the stack. The open jump then lands here,
        // where the run body begins and stores the result of native 112 as global 0.
        b.op(ORET).here(next).nat(112).op(SET_GLOBAL, 0);
    }

    static List<Object> send(String module, String event) {
        // Sends the event with a null argument; the module's answer must be a RingList, which list
        // turns into a Java list.
        return list((RingList) Suite.instance.getModuleManager().sendEvent(module, event, null));
    }

    /** Writes the text to the output stream on the stack and closes it. */
    private static ModuleBuilder write(ModuleBuilder b, String text) {
        // The stream is kept in local 5 so it can be closed after the text has been encoded and
        // written. Callers also reuse local 5, so its earlier value is overwritten.
        return b.op(STORE, 5).str(text).str("UTF-8").nat(7).nat(229).op(LOAD, 5).nat(451);
    }

    @Test
    public void filesAndTheLogFile() throws Exception {
        String dir = "file:///c/sf/";
        ModuleBuilder b = script("sfiles");
        // Local 2 holds the service object for the whole script; locals 3 and 4 hold the folder
        // and file connections.
        b.op(NULL).nat(501).op(STORE, 2).op(POP); // service 12
        b.op(LOAD, 2).str(dir).nat(505).op(STORE, 3).nat(442).op(ITOO).nat(ADD); // mkdir
        b.op(LOAD, 2).str(dir + "a.txt").nat(505).op(STORE, 4).nat(437).op(ITOO).nat(ADD); // create
        write(b.op(LOAD, 4).nat(445), "hello"); // write
        b.op(LOAD, 2).str(dir + "a.txt").str("UTF-8").nat(511).nat(ADD); // read back as text
        // The file connection is loaded twice: once to ask its size and once to open the output at
        // that size. The write therefore appends, and the text read next is "hello world".
        write(b.op(LOAD, 4).op(LOAD, 4).nat(443).nat(450), " world"); // append at its size
        b.op(LOAD, 2).str(dir + "a.txt").nat(513).str("UTF-8").nat(6).nat(ADD); // read back as bytes
        // The stream in local 5 yields the first byte of "hello world", 'h', which the list
        // receives as "104".
        b.op(LOAD, 4).nat(444).op(STORE, 5).nat(263).op(ITOO).nat(ADD).op(LOAD, 5).nat(415); // first byte
        // After truncating to 5 bytes, the length read on the next line is "5".
        b.op(LOAD, 4).num(5).op(ITOL).nat(389).op(ITOO).nat(ADD); // truncate
        b.op(LOAD, 2).str(dir + "a.txt").nat(506).op(LTOO).nat(ADD); // length
        b.op(LOAD, 4).num(1).nat(423).op(LOAD, 4).nat(422).op(BTOO).nat(ADD); // hide
        b.op(LOAD, 4).str("b.txt").nat(656).op(ITOO).nat(ADD); // rename
        b.op(LOAD, 4).nat(446).op(POP);
        // Listing the folder after the rename yields one entry, "b.txt".
        b.op(LOAD, 3).nat(447).nat(ADD).op(LOAD, 3).nat(446).op(POP); // list the folder
        // Checks that a.txt no longer exists after the rename, giving "false" at index 10.
        b.op(LOAD, 2).str(dir + "a.txt").nat(503).op(BTOO).nat(ADD);
        b.op(LOAD, 2).str(dir + "b.txt").nat(505).op(STORE, 4).nat(435).op(ITOO).nat(ADD); // delete
        b.op(LOAD, 2).str(dir + "b.txt").nat(503).op(BTOO).nat(ADD);
        // a missing file: no bytes, length -1, no input stream, does not exist
        b.op(LOAD, 2).str(dir + "none.txt").nat(513).nat(ADD);
        b.op(LOAD, 2).str(dir + "none.txt").nat(506).op(LTOO).nat(ADD);
        b.op(LOAD, 2).str(dir + "none.txt").nat(505).op(STORE, 4).nat(444).nat(ADD);
        b.op(LOAD, 4).nat(440).op(ITOO).nat(ADD);
        // The module name shows up in the log entry between '#' characters, as the assertion
        // further down checks.
        b.str("to the log file").num(0).nat(36);
        List<Object> r = run(b, null);
        // MicroEmulator's JSR-75 keeps no hidden attribute: isHidden stays false
        assertEquals(Arrays.asList("1", "1", "hello", "hello world", "104", "1", "5", "false", "1"), r.subList(0, 9));
        assertEquals(Arrays.asList("b.txt"), list((RingList) r.get(9)));
        // Indexes 10 to 16 match: a.txt exists, delete, b.txt exists, then the four answers for
        // the missing file.
        assertEquals(Arrays.asList("false", "1", "false", null, "-1", null, "0"), r.subList(10, 17));
        String log = new String(Files.readAllBytes(new File(Emulator.fsRoot, "c/client_log.txt").toPath()), "UTF-8");
        assertTrue(log, log.startsWith("Logfile opened at ") && log.contains("#sfiles#to the log file"));
    }

    @Test
    public void smsSendReceiveThroughTheListenerAndStop() throws Exception {
        // MicroEmulator's WMA opens no sms:// connection: the network stand-in (SmsNetwork) carries the texts
        SmsTest.network();
        // One global is enough, because the callbacks add to global 0 only.
        ModuleBuilder b = steps("ssms", 1);
        keep(b, "void sent(boolean)", 1, 0, BTOO);
        // got adds its int, its first String and its last String to the list; the long argument in
        // local 2 is skipped.
        b.fn("void got(int, String, long, String)", 4).op(GET_GLOBAL, 0).op(ILOAD, 0).op(ITOO).nat(ADD)
                .op(LOAD, 1).nat(ADD).op(LOAD, 3).nat(ADD).op(POP).op(RET);
        int next = next(b);
        NativesTest.num16(b.op(NULL).nat(508), 5101).nat(530); // stop listening
        runPart(b, next);
        b.op(NULL).nat(508).op(STORE, 2);
        // Only the listen result is added here; the send on the next line adds nothing, and its
        // outcome arrives later through sent.
        NativesTest.num16(b, 5101).op(FUNC, 0, b.index("void got(int, String, long, String)")).nat(529).op(BTOO).nat(ADD);
        NativesTest.num16(b.op(LOAD, 2).str("+123"), 5101).str("ping").op(FUNC, 0, b.index("void sent(boolean)")).nat(535);
        run(b, null);
        // sent and got run after run returns, so the test polls until both have added their items:
        // the listen result, the sent flag, then got's three values.
        await(() -> send("ssms", "get").size() == 5);
        assertEquals(Arrays.asList("true", "true", "1", "sms://+123", "ping"), send("ssms", "get"));
        // The port object is taken before "next" stops listening, because afterwards the map no
        // longer holds it.
        Object port = SmsNetwork.listening.get(5101);
        send("ssms", "next");
        assertFalse(SmsNetwork.listening.containsKey(5101));
        // Stopping must also clear the port's listener field, read here by reflection.
        java.lang.reflect.Field listener = port.getClass().getDeclaredField("listener");
        listener.setAccessible(true);
        assertNull(listener.get(port));
    }

    @Test
    public void contentHandlerRegisterReceiveFinishUnregister() throws Exception {
        ModuleBuilder b = steps("schapi", 1);
        keep(b, "void invoked(Slots)", 1, 0, 0);
        int next = next(b);
        // The "next" body returns a one-item list with the unregister result, which the test
        // expects to be "true".
        b.op(NULL).nat(533).op(STORE, 2).nat(544).op(LOAD, 2).nat(680).op(BTOO).nat(ADD); // reset, unregister
        runPart(b, next);
        b.op(NULL).nat(533).op(STORE, 2);
        b.str("application/x-mango").str(",").nat(338).str(".mgo").str(",").nat(338).str("open").str(",").nat(338)
                .nat(679).op(BTOO).nat(ADD); // register types, suffixes, actions
        b.op(LOAD, 2).op(FUNC, 0, b.index("void invoked(Slots)")).nat(538).op(BTOO).nat(ADD); // listen
        // The run body adds two flags: the registration and the listener.
        assertEquals(Arrays.asList("true", "true"), run(b, null));

        // The invocation names only a URL and the action "open"; the type and ID are null, so the
        // handler must be found from the ".mgo" suffix.
        Invocation inv = new Invocation("file:///c/a.mgo", null, null, true, "open");
        Registry.getRegistry("other").invoke(inv);
        // The invoked callback runs asynchronously; a size of 3 means the Slots request has been
        // added after the two flags.
        await(() -> send("schapi", "get").size() == 3);
        Slots request = (Slots) send("schapi", "get").get(2);
        // Slots objects 1 to 3 carry the type resolved from the suffix, the action and the URL.
        assertEquals(Arrays.asList("application/x-mango", "open", "file:///c/a.mgo"),
                Arrays.asList(request.objects).subList(1, 4));
        // An OK status means the script's side finished the invocation.
        assertEquals("finished", Invocation.OK, inv.getStatus());
        assertEquals(Arrays.asList("true"), send("schapi", "next"));
        try {
            // After the "next" step unregistered the handler, invoking another ".mgo" file must
            // throw.
            Registry.getRegistry("other").invoke(new Invocation("file:///c/b.mgo", null, null, true, "open"));
            fail("no handler is registered any more");
        } catch (ContentHandlerException expected) {
        }
    }

    @Test
    public void suitesInstallListFindReadLaunchDeleteAndSave() throws Exception {
        // The suite written under c/stmp supplies the JAD and JAR that native 474 installs as
        // Acme's Play.
        SuiteInstallTest.writeSuite(new File(Emulator.fsRoot, "c/stmp"), "Play", "1.0");
        // Three bytes, so the copy at c/ssaved/song.bin can be checked by its length.
        Files.write(new File(Emulator.fsRoot, "c/stmp/song.bin").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(Emulator.fsRoot, "c/stmp/song.dcf").toPath(),
                "Content-Type: application/vnd.oma.drm.content\r\nContent-Type: audio/mpeg\r\n".getBytes("UTF-8"));
        ModuleBuilder b = steps("ssuite", 1);
        // done adds its int status; both the install and the save report 0.
        keep(b, "void done(int, Object)", 2, 0, ITOO);
        int next = next(b);
        b.op(NULL).nat(473).op(STORE, 2).nat(478).nat(ADD); // list
        b.op(LOAD, 2).str("Acme").str("Play").nat(477).op(STORE, 3).nat(454).nat(ADD); // find: name
        b.op(LOAD, 3).nat(458).nat(ADD); // vendor
        b.op(LOAD, 3).nat(472).nat(ADD); // MIDlet class
        b.op(LOAD, 3).nat(457).nat(ADD); // icon, a resource of the JAR
        b.op(NULL).nat(30).str("Acme").str("Play").str("/icon.png").nat(657).nat(ADD); // another suite's resource
        b.op(LOAD, 3).nat(456).op(BTOO).nat(ADD); // launch, on a thread of its own
        // A third event, "delete", is chained by hand in the same way next() chains "next": any
        // other event still falls through to the run body.
        b.op(ORET).here(next).op(LOAD, 0).str("delete").nat(2);
        next = b.ifFalse();
        // Deletes the suite found by vendor and name; the find on the next line then answers null.
        b.nat(112).op(NULL).nat(473).op(STORE, 2).str("Acme").str("Play").nat(477).nat(455).op(BTOO).nat(ADD); // delete
        b.op(LOAD, 2).str("Acme").str("Play").nat(477).nat(ADD);
        runPart(b, next);
        b.op(NULL).nat(473).op(STORE, 2).str("file:///c/stmp/song.dcf").nat(541).nat(ADD); // content type, past the DRM one
        b.op(LOAD, 2).str("file:///c/stmp/song.dcf").nat(476).op(BTOO).nat(ADD); // handed to the phone
        b.op(LOAD, 2).str("file:///c/suites/play.jad").str("file:///c/stmp/game.jad")
                .str("file:///c/stmp/game.jar").op(NULL).num(0).op(FUNC, 0, b.index("void done(int, Object)")).nat(474);
        b.op(LOAD, 2).str("file:///c/stmp/song.bin").str("file:///c/ssaved/song.bin").num(0)
                .op(FUNC, 0, b.index("void done(int, Object)")).nat(475);
        run(b, null);
        // Two items come from the run body and two from done callbacks, so a size of 4 means both
        // the install and the save have finished.
        await(() -> send("ssuite", "get").size() == 4);
        assertEquals(Arrays.asList("audio/mpeg", "true", "0", "0"), send("ssuite", "get"));
        // The content handed to the phone is recorded as a path with backslashes, relative to the
        // file root.
        assertEquals("c\\stmp\\song.dcf", Launcher.getHandledContent());
        assertEquals(3, new File(Emulator.fsRoot, "c/ssaved/song.bin").length());

        // The suite ID is read before "delete" removes the suite from the registry.
        int id = MIDletRegistry.getMIDletRegistry().findMIDletSuite("Acme", "Play").getMIDletId();
        List<Object> r = send("ssuite", "next");
        assertTrue(((RingList) r.get(0)).get(0) instanceof MidletLauncher);
        assertEquals(Arrays.asList("Play", "Acme", "game.Main"), r.subList(1, 4));
        assertEquals(4, ((Picture) r.get(4)).getWidth());
        // The stand-in grants no suite the security bit that reading another suite's resources needs.
        assertEquals(Arrays.asList(null, "true"), r.subList(5, 7));
        // Waiting for the launch keeps the later delete from racing the launcher thread started by
        // the "next" step.
        await(() -> SuiteInstallTest.launched(id)); // the launch is recorded before the delete
        assertEquals(Arrays.asList("true", null), send("ssuite", "delete"));
        assertFalse(new File(Emulator.fsRoot, "c/suites/play.jar").exists());
    }

    @Test(timeout = 20000)
    public void localMessagesSharedMemoryAndSharedImage() throws Exception {
        // The peer side listens under "speer", the name the script connects to.
        final LocalMessageProtocolServerConnection server =
                (LocalMessageProtocolServerConnection) Connector.open("localmsg://:speer");
        // Index 1 receives the version request and index 0 the later message, so both can be
        // compared after join.
        final byte[][] request = new byte[2][];
        Thread peer = new Thread() {
            public void run() {
                try {
                    LocalMessageProtocolConnection c = server.acceptAndOpen();
                    LocalMessageProtocolMessage m = c.newMessage(null);
                    c.receive(m); // the version request
                    request[1] = Arrays.copyOf(m.getData(), m.getLength());
                    byte[] reply = LocalIpcTest.versionMessage("version", "1.2", true);
                    c.send(reply, 0, reply.length);
                    c.receive(m);
                    request[0] = Arrays.copyOf(m.getData(), m.getLength());
                    BigEndianWriter w = new BigEndianWriter();
                    // The reply mirrors the script's message format: a sized tagged string, a C
                    // string, then a byte array of three items.
                    w.writeTaggedSized((byte) 10, "reply", 5);
                    w.writeCString("pong");
                    w.writeArrayHeader("data", (byte) 2, 3); // a byte array ends the message
                    w.writeByte(1);
                    w.writeByte(2);
                    w.writeByte(3);
                    reply = w.buffer.toByteArray();
                    c.send(reply, 0, reply.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        peer.start();
        // Global 1 holds the first connection, so the "next" body can close it.
        ModuleBuilder b = steps("sipc", 2);
        // The callback keeps its second argument, the Value received, at local 1.
        keep(b, "void got(ServerConnection, Value)", 2, 1, 0);
        int next = next(b);
        b.op(GET_GLOBAL, 1).nat(470); // close
        runPart(b, next);
        // Opens the connection with a version pattern and registers got as its listener; the
        // pattern is what the peer sees in the version request.
        b.str("localmsg://speer").str("1.[0-9]").nat(468).op(SET_GLOBAL, 1).op(FUNC, 0, b.index("void got(ServerConnection, Value)"))
                .nat(469);
        b.op(GET_GLOBAL, 1).nat(467).nat(ADD); // the version the peer answered
        // The text form maps item by item onto the bytes the test rebuilds below: tag 10 with
        // "text" and "ping", then tag 6 with "n" and the int 7.
        b.op(GET_GLOBAL, 1).str("[10,\"text\",\"ping\",6,\"n\",7]").nat(465).nat(471); // send
        // shared memory: made on one connection, attached to another, opened there by its name
        b.str("localmsg://speer").op(NULL).nat(468).op(STORE, 2).nat(467).op(POP);
        b.str("localmsg://speer").op(NULL).nat(468).num(8).nat(667).op(STORE, 3);
        b.str("abc").str("UTF-8").nat(7).num(3).num(2).nat(669).op(BTOO).nat(ADD);
        b.op(LOAD, 2).op(LOAD, 3).num(3).nat(674).op(BTOO).nat(ADD);
        b.op(LOAD, 2).op(LOAD, 3).nat(673).num(3).nat(668).op(STORE, 4).nat(671).op(ITOO).nat(ADD);
        // Reading 5 bytes from offset 0 yields two zero bytes and then "abc", so the write two
        // lines above placed the text at offset 2.
        b.op(LOAD, 4).num(5).num(0).nat(672).nat(ADD);
        b.op(LOAD, 3).nat(670).op(LOAD, 4).nat(670);
        // a shared image drawn at (2, 2) on the Graphics given
        b.op(LOAD, 2).num(4).num(4).nat(570).op(STORE, 3).nat(573).nat(ADD);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the image's corner lands at (2,
        // 2) of the Graphics passed as argument 1.
        b.op(LOAD, 3).op(LOAD, 1).num(2).num(2).num(20).nat(571).op(LOAD, 3).nat(572).op(LOAD, 2).nat(470);
        Image target = Image.createImage(8, 8);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 8, 8);
        // The Graphics becomes argument 1 of the script, the value read by LOAD 1 above.
        List<Object> r = run(b, g);
        assertEquals(Arrays.asList("1.2", "true", "true", "8"), r.subList(0, 4));
        assertArrayEquals(new byte[] {0, 0, 'a', 'b', 'c'}, (byte[]) r.get(4));
        assertNotNull("the shared image's type", r.get(5));
        // the reply, read with BigEndianReader, reaches the listener
        await(() -> send("sipc", "get").size() == 7);
        assertEquals("[10,\"reply\",\"pong\",16,\"data\",2,[1,2,3]]", ((Value) send("sipc", "get").get(6)).toText());
        // join makes the peer's writes to request visible before they are compared.
        peer.join();
        assertArrayEquals(LocalIpcTest.versionMessage("versions", "1.[0-9]", false), request[1]);
        BigEndianWriter w = new BigEndianWriter();
        w.writeTaggedSized((byte) 10, "text", 5);
        w.writeCString("ping");
        w.writeTagged((byte) 6, "n");
        w.writeInt(7);
        assertArrayEquals(w.buffer.toByteArray(), request[0]);
        int[] rgb = new int[64];
        target.getRGB(rgb, 0, 8, 0, 0, 8, 8);
        assertEquals("outside", 0xFF000000, rgb[0]);
        // Pixel (2, 2) sits at index 2 * 8 + 2 = 18 in the 8-pixel-wide array and was painted by
        // the shared image; (0, 0) keeps the black fill.
        assertEquals("inside", 0xFFFFFFFF, rgb[2 * 8 + 2]);
        send("sipc", "next");
        // Closing the connection in "next" delivers one more item to the listener, whose text is
        // "closed".
        assertEquals("closed", send("sipc", "get").get(7).toString());
        server.close();
    }

    /** What the device reports (AudioControl reads it once per JVM). */
    static final String ENCODINGS =
            "encoding=pcm&rate=8000&bits=16&channels=1 encoding=pcm&rate=16000&bits=16&channels=2 encoding=pcm&rate=8000&bits=8&channels=1";

    /** One quarter-second note as a standard MIDI file, the type MicroEmulator's MMAPI plays. */
    static byte[] tune() throws Exception {
        // Resolution of 24 ticks per quarter note, so a NOTE_OFF at tick 24 ends the note after
        // one quarter.
        Sequence s = new Sequence(Sequence.PPQ, 24);
        Track t = s.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 24));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // MIDI file type 0, a single track.
        MidiSystem.write(s, 0, out);
        return out.toByteArray();
    }

    @Test
    public void mediaPlayersAudioAndEqualizer() throws Exception {
        final byte[] tune = tune();
        // Port 0 lets the system choose a free port, which the locators read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tune.mid", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/midi");
            x.sendResponseHeaders(200, tune.length);
            try (OutputStream body = x.getResponseBody()) {
                body.write(tune);
            }
        });
        server.start();
        // Set before the script runs so AudioControl sees these encodings; it is cleared in
        // finally even when an assertion fails.
        System.setProperty("audio.encodings", ENCODINGS);
        try {
            ModuleBuilder b = script("smedia");
            b.op(LOAD, 1).str("audio/midi").nat(574).op(STORE, 2).op(POP); // a player from bytes
            b.op(LOAD, 2).num(0).nat(286).op(ITOO).nat(ADD).op(LOAD, 2).nat(285).op(ITOO).nat(ADD); // start, state
            b.op(LOAD, 2).num(0).nat(634).op(ITOO).nat(ADD).op(LOAD, 2).nat(285).op(ITOO).nat(ADD); // pause, state
            b.op(LOAD, 2).nat(390).op(LTOO).nat(ADD).op(LOAD, 2).num(0).nat(391).op(LTOO).nat(ADD); // time, duration
            b.op(LOAD, 2).num(40).nat(639).op(ITOO).nat(ADD).op(LOAD, 2).nat(386).op(ITOO).nat(ADD); // set volume, volume
            b.op(LOAD, 2).num(0).nat(584).op(ITOO).nat(ADD).op(LOAD, 2).nat(285).op(ITOO).nat(ADD); // stop, state
            b.op(LOAD, 2).nat(644).op(ITOO).nat(ADD); // prefetch
            NativesTest.num16(b.op(LOAD, 2), 20000).op(ITOL).num(10).op(ITOL).op(57).nat(633).op(LTOO).nat(ADD); // seek
            b.str("http://127.0.0.1:" + server.getAddress().getPort() + "/tune.mid").nat(575).op(STORE, 2)
                    .num(0).nat(395).nat(ADD); // a player from a locator, its type
            b.op(LOAD, 1).nat(265).str("audio/midi").nat(665).num(0).nat(395).nat(ADD); // from a stream
            // A locator with no resource behind it adds null to the list.
            b.str("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mid").nat(575).nat(ADD); // nothing there
            b.op(LOAD, 2).num(0).nat(286).op(ITOO).nat(ADD).op(LOAD, 2).num(0).nat(584).op(POP);
            b.nat(627).op(STORE, 2).nat(628).op(ITOO).nat(ADD).op(LOAD, 2).nat(631).op(ITOO).nat(ADD)
                    .op(LOAD, 2).num(0).nat(632).op(ITOO).nat(ADD).op(LOAD, 2).nat(629).nat(ADD); // audio: rate, channels, bits, rates
            b.nat(605).op(STORE, 2).num(0).nat(614).op(BTOO).nat(ADD).op(LOAD, 2).nat(606).op(ITOO).nat(ADD)
                    .op(LOAD, 2).nat(653).nat(ADD); // equalizer
            // The tune bytes become argument 1, read by the LOAD 1 instructions above.
            List<Object> r = run(b, tune);
            // The encodings list 8000 twice and 16000 once, and the answer holds each rate once.
            assertArrayEquals("each rate once", new int[] {8000, 16000}, (int[]) r.get(19));
            assertEquals(Arrays.asList(), list((RingList) r.get(22)));
            // MicroEmulator's MIDI player answers 0 for time, duration and any volume level
            assertEquals(Arrays.asList("1", "400", "1", "300", "0", "0", "0", "0", "1", "300", "1", "200000",
                    "audio/midi", "audio/midi", null, "1", "8000", "1", "16"), r.subList(0, 19));
            // The equalizer answers "false" and "0", and its list at index 22 is empty.
            assertEquals(Arrays.asList("false", "0"), r.subList(20, 22));
        } finally {
            server.stop(0);
            System.clearProperty("audio.encodings");
        }
    }

    @Test
    public void deviceServicesIdleItemPushAndFeatureProbe() throws Exception {
        ModuleBuilder b = steps("sdev", 1);
        // idle adds its int and its Value, then returns null.
        b.fn("Object idle(int, Value)", 2).op(GET_GLOBAL, 0).op(ILOAD, 0).op(ITOO).nat(ADD).op(LOAD, 1).nat(ADD).op(NULL).op(ORET);
        // paint uses its two int arguments as the size of the area it draws at (1, 1).
        b.fn("void paint(Graphics, int, int)", 3).op(LOAD, 0).num(0).nat(268).op(LOAD, 0).num(1).num(1).op(ILOAD, 1).op(ILOAD, 2)
                .nat(273).op(RET);
        int next = next(b);
        runPart(b, next);
        // The run body has no "next" step of its own; runPart directly follows the empty "next"
        // body.
        b.num(100).nat(615).op(BTOO).nat(ADD); // vibrate
        b.op(NULL).num(0).num(100).nat(678); // lights
        b.num(5).num(7).num(0).nat(663).op(ITOO).nat(ADD).num(5).nat(664).op(ITOO).nat(ADD); // device settings
        b.op(FUNC, 0, b.index("Object idle(int, Value)")).op(FUNC, 0, b.index("void paint(Graphics, int, int)")).nat(618)
                .op(STORE, 2).num(1).str("Open").nat(621).op(LOAD, 2).nat(ADD); // idle item
        // Index 3 is the idle item's renderer and index 4 the full-touch object.
        b.nat(683).op(STORE, 2).num(1).nat(682).op(LOAD, 2).nat(ADD); // full touch
        b.op(NULL).nat(519).op(STORE, 2).nat(569).nat(ADD).op(LOAD, 2).nat(537).nat(ADD); // location
        b.nat(690).nat(ADD);
        b.op(NULL).str("sms://:5300").str("*").nat(522); // push
        b.op(NULL).num(0).nat(520).nat(ADD).op(NULL).str("sms://:5300").nat(525).nat(ADD);
        b.op(NULL).str("sms://:5300").nat(524).op(BTOO).nat(ADD).op(NULL).str("sms://:5300").nat(523).op(BTOO).nat(ADD);
        b.op(NULL).nat(526).nat(ADD); // MicroEmulator refuses alarms (521): ConnectionNotFoundException
        // Each name is probed through native 61. The first eight answer "true", while "Background"
        // and the unknown "none" answer "false".
        for (String name : new String[] {"file", "jms", "sms", "contenthandler", "SAPI", "cipher", "orientation", "touch", "Background", "none"}) {
            b.str(name).nat(61).op(BTOO).nat(ADD);
        }
        List<Object> r = run(b, null);
        // Index 0 is the vibrate flag, and both device-setting natives answer 7.
        assertEquals(Arrays.asList("false", "7", "7"), r.subList(0, 3)); // MicroEmulator's Display does not vibrate
        assertTrue(r.get(4) instanceof FullTouchSupport2);
        // no fix; the cell provider's SUPL class is an optional one this build has not
        assertEquals(Arrays.asList(null, null, null), r.subList(5, 8));
        // MicroEmulator's PushRegistry keeps no registrations
        assertEquals(Arrays.asList(Arrays.asList(), null, "false", "false", javax.microedition.io.PushRegistry.class),
                Arrays.asList(list((RingList) r.get(8)), r.get(9), r.get(10), r.get(11), r.get(12)));
        // Indexes 13 to 22 are the ten feature probes in the order of the names above.
        assertEquals(Arrays.asList("true", "true", "true", "true", "true", "true", "true", "true", "false", "false"),
                r.subList(13, 23));

        // the idle item paints through the script and hands its commands to the script's handler
        IdleEventItem item = (IdleEventItem) StartTest.field(RendererImpl.class, "idleItem").get(r.get(3));
        // Painting with a width and height of 2 turns pixels (1, 1) and (2, 2), indexes 5 and 10,
        // black, while (0, 0) and (3, 3) stay white.
        Image target = Image.createImage(4, 4);
        item.paint(target.getGraphics(), 2, 2);
        int[] rgb = new int[16];
        target.getRGB(rgb, 0, 4, 0, 0, 4, 4);
        assertEquals(Arrays.asList(0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFFFFFFFF),
                Arrays.asList(rgb[0], rgb[5], rgb[10], rgb[15]));
        // Firing the renderer's second command calls idle, which adds "1002" and the action Value
        // after the 23 run items.
        item.commandAction((Command) RendererImpl.getCommands((RendererImpl) r.get(3)).get(1), item);
        List<Object> got = send("sdev", "get");
        assertEquals(Arrays.asList("1002", "(action=1)"), Arrays.asList(got.get(23), got.get(24).toString()));
    }
}
