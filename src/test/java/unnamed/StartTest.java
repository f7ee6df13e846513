/*
 * Drives the program's start path inside the test VM. props rewrites the emulator's JAD attributes
 * and wraps its EmulatorContext in a proxy that records every platformRequest URL, boot builds a
 * fresh Client and calls startApp reflectively, and stop calls destroyApp and waits for the
 * destroyed flag. Startup runs on the suite's own thread, so tests poll shared state through await
 * (module list, top shell, destroyed flag, log buffer, HTTP queues) instead of joining. The
 * requests list, client, the @startdata and @preurl records and Client's start statics are cleared
 * around each test, while save and restore put back the Suite, Screen and current MIDlet other
 * test classes use.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

import com.sun.net.httpserver.HttpServer;

import mango.client.Client;

/** The start jobs run through Client and Suite as the MIDlet starts them. */
public class StartTest {

    /** URLs handed to platformRequest. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * The MIDlet of the current run; stop nulls it, so tearDown after a test that already stopped
     * finds nothing to destroy.
     */
    static Client client;

    /** Sets the app properties (JAD) for the next boot, over a plain suite description. */
    static void props(String... kv) throws Exception {
        Emulator.start();
        // Clearing the attributes first drops every key an earlier boot set, so a start_url from
        // one test cannot reach the next; the three MIDlet- keys are then put back.
        Attributes a = ((JadProperties) field(Common.class, "jad").get(Emulator.common)).getMainAttributes();
        a.clear();
        a.putValue("MIDlet-Name", "Test");
        a.putValue("MIDlet-Vendor", "Test");
        a.putValue("MIDlet-Version", "1.0");
        // kv is read as name/value pairs, so an odd count throws on the last name; a repeated name
        // keeps its last value, e.g. ("a","1","a","2") leaves a=2.
        for (int i = 0; i < kv.length; i += 2) {
            a.putValue(kv[i], kv[i + 1]);
        }
        MIDletBridge.setThreadMIDletContext(null); // each run gets a context of its own
        Field ctx = field(Common.class, "emulatorContext");
        final EmulatorContext real = (EmulatorContext) ctx.get(Emulator.common);
        // Wraps only once: on later calls the field already holds the proxy and is left alone, so
        // proxies never nest. Every method but platformRequest goes on to the real context;
        // platformRequest is only recorded and answers false, so no URL is actually opened.
        if (!Proxy.isProxyClass(real.getClass())) {
            ctx.set(Emulator.common, Proxy.newProxyInstance(EmulatorContext.class.getClassLoader(),
                    new Class[] {EmulatorContext.class}, (p, m, args) -> {
                        if (m.getName().equals("platformRequest")) {
                            requests.add((String) args[0]);
                            return false;
                        }
                        return m.invoke(real, args);
                    }));
        }
    }

    /** Starts the program as the phone does: constructs the MIDlet, then startApp. */
    static Client boot(String... kv) throws Exception {
        props(kv);
        // The constructor runs under the null thread context set above, so each Client starts
        // without a context left by an earlier run.
        client = new Client();
        return start();
    }

    /** startApp; the suite's thread then falls back to this MIDlet's context, as on the phone. */
    static Client start() throws Exception {
        // Set before startApp so calls made through MIDletBridge during start resolve to this
        // client.
        MIDletBridge.setCurrentMIDlet(client);
        // startApp is protected in MIDlet, hence reflection with setAccessible.
        Method start = Client.class.getDeclaredMethod("startApp");
        start.setAccessible(true);
        start.invoke(client);
        return client;
    }

    static void stop() throws Exception {
        // When the program has already ended itself (after opening a start URL, say), destroyApp
        // is skipped and the client is only forgotten.
        if (client != null && !destroyed(client)) {
            Method destroy = Client.class.getDeclaredMethod("destroyApp", boolean.class);
            destroy.setAccessible(true);
            destroy.invoke(client, true);
            // Copied into a final local because the lambda cannot capture the static field and
            // client is nulled below.
            final Client c = client;
            await(() -> destroyed(c)); // the suite thread calls notifyDestroyed after releasing destroyApp
        }
        client = null;
    }

    static boolean destroyed(MIDlet m) throws Exception {
        // Reads MIDlet's private destroyed field, set once notifyDestroyed has run.
        return field(MIDlet.class, "destroyed").getBoolean(m);
    }

    static void await(Callable<Boolean> cond) throws Exception {
        // Deadline of 20 s, polled every 20 ms; a null result counts as false through
        // Boolean.TRUE.equals, and an exception from cond ends the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(cond.call())) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Shell topShell() throws Exception {
        Screen s = Screen.getInstance();
        Method m = Screen.class.getDeclaredMethod("getTopItem");
        m.setAccessible(true);
        // Screen may not exist yet during boot; null is then returned so await conditions can keep
        // polling.
        return s == null ? null : (Shell) m.invoke(s);
    }

    static ModuleLoader module(String name) {
        // There is no module manager early in boot; null lets await conditions call this before
        // the suite is ready.
        if (Suite.instance.getModuleManager() == null) {
            return null;
        }
        RingList l = Suite.instance.getModuleManager().getModules();
        for (int i = 0; i < l.size; i++) {
            ModuleLoader m = (ModuleLoader) l.get(i);
            // Only a started module matches, so one loaded but not yet started, or unloaded after
            // exit, gives null.
            if (name.equals(m.getModuleName()) && m.isStarted()) {
                return m;
            }
        }
        return null;
    }

    /** The lines the log keeps. */
    static String log() {
        StringBuilder log = new StringBuilder();
        // Entries are joined with no separator; callers only search the result for substrings.
        for (int i = 0; i < Logger.logBuffer.size; i++) {
            log.append(Logger.logBuffer.get(i));
        }
        return log.toString();
    }

    static boolean hasLabel(UiComponent c, String text) {
        // Depth-first through every child, skipping null slots, so a label anywhere under c is
        // found.
        if (c instanceof LabelItem && text.equals(((LabelItem) c).text)) {
            return true;
        }
        for (int i = 0; i < c.getChildCount(); i++) {
            if (c.getChild(i) != null && hasLabel(c.getChild(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Clears what a run keeps for the next: the records, and Client's statics (a new VM on a phone). */
    static void clearStartData() throws Exception {
        RmsStore.deleteStore("@startdata");
        RmsStore.deleteStore("@preurl");
        // Client's statics would otherwise survive into the next boot in this same JVM.
        field(Client.class, "startUrl").set(null, null);
        field(Client.class, "startUrlExpire").setLong(null, 0);
        field(Client.class, "startupPingTime").setLong(null, 0);
    }

    private static Suite suite;
    private static Screen screen;

    /** Keeps the suite and screen that other test classes may have set up, for {@link #restore()}. */
    @BeforeClass
    public static void save() {
        Emulator.start();
        // Captured after Emulator.start so restore puts back whatever state the emulator and
        // earlier classes left.
        suite = Suite.instance;
        screen = Screen.getInstance();
    }

    @AfterClass
    public static void restore() throws Exception {
        Suite.instance = suite;
        // Screen's private instance field is written directly to restore the saved screen.
        field(Screen.class, "instance").set(null, screen);
        MIDletBridge.setCurrentMIDlet(Emulator.midlet);
    }

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        clearStartData();
        requests.clear();
    }

    @After
    public void tearDown() throws Exception {
        stop();
        clearStartData();
    }

    @Test
    public void startShowsTheStartModuleFormAndExitEndsTheProgram() throws Exception {
        // Constructed without start so the splash canvas can be checked before startApp runs.
        props("Helium-Start-Module", "app");
        client = new Client();
        assertTrue(Suite.instance.getScreenController().getCurrentScreen() instanceof SplashCanvas);
        start();

        // Both the form and the started module must be present before the form is inspected.
        await(() -> topShell() != null && module("app") != null);
        Shell form = topShell();
        assertTrue(form.isForm());
        assertTrue(hasLabel(form, "Hello!"));

        ViewDispatcher keys = (ViewDispatcher) form.navigator;
        LabelItem exit = keys.findItem(form, 2);
        assertEquals("Exit", exit.text);
        assertTrue(keys.isAllowed(form, exit.actionKey));
        await(() -> destroyed(client));
        // The program ended itself, and with it every module was unloaded.
        assertEquals(0, Suite.instance.getModuleManager().getModules().size);
    }

    @Test
    public void startUrlIsFilledInOpenedAndKeptForTheNextRun() throws Exception {
        System.setProperty("com.nokia.mid.imei", "123456789012345");
        boot("Helium-Start-Module", "app", "start_url", "http://127.0.0.1/s?ua=#UA#&id=#IMEI#&v=#VERSION#",
                "start_url_duration", "100000");
        await(() -> destroyed(client));
        // Expected #IMEI# value: SHA-1 of the IMEI's UTF-8 bytes, Base64-encoded, then URL-encoded
        // because Base64 can hold +, / and =; #VERSION# becomes MIDlet-Version 1.0.
        String imei = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest("123456789012345".getBytes("UTF-8")));
        assertEquals(1, requests.size());
        String url = requests.get(0);
        assertTrue(url, url.startsWith("http://127.0.0.1/s?ua="));
        assertFalse(url, url.contains("#UA#"));
        assertTrue(url, url.endsWith("&id=" + URLEncoder.encode(imei, "UTF-8") + "&v=1.0"));
        // The URL was opened and the program ended without starting the start module.
        assertEquals(null, module("app"));

        // the next run takes it from @startdata, without the properties
        boot("Helium-Start-Module", "app");
        // No clearStartData runs between the two boots in one test, so the stored URL, still
        // inside its 100000 duration, is opened again.
        await(() -> destroyed(client));
        assertEquals(url, requests.get(1));
    }

    @Test
    public void expiredStartUrlStartsNormally() throws Exception {
        // start_url_expire is compared against epoch milliseconds (see settingsPersistAndReload),
        // so 1000 lies long in the past and the URL is ignored.
        boot("Helium-Start-Module", "app", "start_url", "http://127.0.0.1/s", "start_url_expire", "1000");
        await(() -> module("app") != null);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void startupPingIsSentUntilTheServerSetsTheNextTime() throws Exception {
        // Port 0 lets the OS choose a free port, read back below through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final List<String> got = new CopyOnWriteArrayList<>();
        // One hour ahead, sent back as startup_ping_time so the next boot finds the ping not yet
        // due.
        final long next = System.currentTimeMillis() + 3600000;
        server.createContext("/ping", x -> {
            got.add(x.getRequestMethod() + " " + x.getRequestURI());
            byte[] body = ("{\"startup_ping_time\":" + next + "}").getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ping";
            boot("Helium-Start-Module", "app", "startup-ping-url", url);
            // @preurl existing is taken as the sign that the reply has been handled and stored.
            await(() -> got.size() == 1 && RmsStore.exists("@preurl"));
            assertEquals("GET /ping", got.get(0));
            // Stopping keeps the records, so the second boot reads the stored next ping time.
            stop();

            boot("Helium-Start-Module", "app", "startup-ping-url", url);
            await(() -> module("app") != null);
            // a ping is queued before boot returns: once no request runs or waits, any ping has reached the server
            await(() -> ((RingList) field(HttpRequest.class, "mRunning").get(null)).size == 0
                    && ((RingList) field(HttpRequest.class, "mPending").get(null)).size == 0);
            // Still one request: the stored time an hour ahead held back a second ping.
            assertEquals(1, got.size());
        } finally {
            // In finally so the server stops even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void settingsPersistAndReload() throws Exception {
        boot("Helium-Start-Module", "app");
        await(() -> module("app") != null);
        long expire = System.currentTimeMillis() + 3600000;
        Value in = Value.parseJson("{\"start_url\":\"http://127.0.0.1/n\",\"start_url_expire\":" + expire + "}");
        // Round trip: loadSettings takes both keys from JSON and saveSettings writes the same
        // values into a new array Value.
        Client.loadSettings(in);
        Value out = Value.newArray();
        Client.saveSettings(out);
        assertEquals("http://127.0.0.1/n", out.getByKey("start_url").toString());
        assertEquals(expire, out.getByKey("start_url_expire").asLong());
        stop();

        boot("Helium-Start-Module", "app");
        await(() -> destroyed(client));
        // The settings loaded in the first run reach the next boot, which opens that URL and ends.
        assertEquals("http://127.0.0.1/n", requests.get(0));
    }

    @Test
    public void restartDropsToLevelOneAndBack() throws Exception {
        boot("Helium-Start-Module", "app");
        await(() -> module("app") != null);
        ModuleLoader before = module("app");
        Suite.instance.restart();
        // Waits for a newly started ModuleLoader, not the one from before the restart.
        await(() -> module("app") != null && module("app") != before);
        assertNotSame(before, module("app"));
        assertEquals(6, Suite.instance.state);
    }

    @Test
    public void noExitOpensTheStartUrlAtOnceAndStaysInTheBackground() throws Exception {
        boot("Helium-Start-Module", "app", "Nokia-MIDlet-bg-memory-size", "100", "Nokia-MIDlet-no-exit", "true",
                "start_url", "http://127.0.0.1/s", "start_url_duration", "100000");
        // Checked right after boot with no await, so the URL is requested during startApp itself.
        assertEquals("[http://127.0.0.1/s]", requests.toString());
        await(() -> topShell() != null || Suite.instance.state == 0); // the start module's form, or the end
        // State 3 rather than 0 tells the form case from the end case of the wait above.
        assertEquals(3, Suite.instance.state);
        assertFalse(destroyed(client));
        assertTrue(Suite.instance.isLoaded("Background"));
    }

    @Test
    public void noStartModuleEndsTheProgram() throws Exception {
        // No properties at all, not even a start module.
        boot();
        await(() -> destroyed(client));
        assertEquals(0, Suite.instance.getModuleManager().getModules().size);
    }

    @Test
    public void startModuleNotSetOrNotFoundIsReportedWithoutAnError() throws Exception {
        // Two cases: no start module property, and a name that matches no module.
        String[][] props = {{}, {"Helium-Start-Module", "nosuch"}};
        for (String[] p : props) {
            // Cleared per case so each log check sees only that boot's lines.
            Logger.logBuffer.clear();
            boot(p);
            await(() -> destroyed(client));
            String log = log();
            assertTrue(log, log.indexOf("App init failed") != -1);
            // A missing start module must log App init failed but not the suite's start error
            // line.
            assertEquals(log, -1, log.indexOf("Suite: error in start of"));
        }
    }
}
