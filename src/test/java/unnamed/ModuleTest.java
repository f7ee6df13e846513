/*
 * Exercises script modules end to end. The class setup boots the engine on the shipped start
 * module, installs six modules packed as ZIPs by ModuleBuilder, and stops the engine. Each test
 * then boots again and drives modules through ModuleManager.sendEvent, checking returned values,
 * log text and running state. The tests rely on those installs outliving the stop. tearDown stops
 * the run each test booted, and restore puts back what StartTest.save kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StartTest.await;
import static unnamed.StartTest.boot;
import static unnamed.StartTest.destroyed;
import static unnamed.StartTest.module;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Script modules: loading, running, installing, localization, calls and errors. */
public class ModuleTest {

    /** Appends a name to the StringBuffer in object global 0. */
    static ModuleBuilder log(ModuleBuilder b, String s) {
        // The trailing POP drops what native 131 leaves on the stack, so the helper can sit
        // between other steps. The StringBuffer must already be in global 0.
        return b.op(110, 0).str(s).nat(131).op(1);
    }

    /** A module that records its entry points; handleEvent returns the record. */
    static ModuleBuilder seq() {
        // Each entry point appends its name and a comma, so the record "<init>,init,run1,start,"
        // lists them in the order the engine calls them. close appends no comma because it comes
        // last.
        ModuleBuilder b = new ModuleBuilder("seq");
        b.objectGlobals = 1;
        // <init> makes the StringBuffer with native 126 and stores it in object global 0 before
        // anything logs. The 114, 0 pair stores it and the 1 that follows pops it. objectGlobals =
        // 1 gives room for it.
        b.fn("void <init>()", 0).nat(126).op(114, 0, 1);
        log(b, "<init>,").op(-93);
        log(b.fn("void init()", 0), "init,").op(-93);
        // notifyRunlevel appends "run" and then its boolean through native 129, the int append.
        // That is how true shows up as "run1" and false as "run0".
        log(b.fn("void notifyRunlevel(boolean)", 1), "run").op(110, 0, 99, 0).nat(129).op(1);
        log(b, ",").op(-93);
        log(b.fn("void start()", 0), "start,").op(-93);
        log(b.fn("void close()", 0), "close").op(-93);
        // handleEvent ignores its arguments and returns the StringBuffer itself, so a caller
        // holding it sees later appends such as "close".
        b.fn("Object handleEvent(String, Object)", 2).op(110, 0, -89);
        return b;
    }

    /** A module whose handleEvent fails at line 7 in native 37 (charAt) on "boom"; its handler appends each error to global 0. */
    static ModuleBuilder failing(String name, boolean handler) {
        ModuleBuilder b = new ModuleBuilder(name);
        b.objectGlobals = 1;
        if (handler) {
            // With a handler, <init> sets up global 0 as seq does. onError appends the error text
            // it gets and returns true, marking the error handled.
            b.fn("void <init>()", 0).nat(126).op(114, 0, 1, -93);
            b.fn("boolean onError(String)", 1).op(110, 0, 102, 0).nat(131).op(1, 13, -92);
            // init hands a FUNC reference to onError to native 677. index() throws unless onError
            // was added first, which is why init is built after it.
            b.fn("void init()", 0).op(-82, 0, b.index("boolean onError(String)")).nat(677).op(1, -93);
        }
        // handleEvent compares its first argument with "boom" using native 2, the equalsIgnoreCase
        // of NativesTest. Any other event jumps past the failing call.
        b.fn("Object handleEvent(String, Object)", 2).op(102, 0).str("boom").nat(2);
        int get = b.ifFalse();
        b.line(7).op(22).num(0).nat(37);
        b.here(get).line(8).op(110, 0, -89);
        return b;
    }

    /**
     * Packs the module as a ZIP and installs it into the running engine. The returned Value
     * describes the module, and uninstallModule later takes it back.
     */
    static Value install(ModuleBuilder b) throws IOException {
        return Suite.instance.getResourceManager().installModule(new ByteArrayInputStream(b.zip()));
    }

    /**
     * Installing needs a running engine, so setup boots on "app", waits for it, installs seq, lib,
     * caller, bad, bad2 and fin, and then stops.
     */
    @BeforeClass
    public static void installModules() throws Exception {
        StartTest.save();
        boot("Helium-Start-Module", "app");
        await(() -> module("app") != null);
        install(seq());
        ModuleBuilder lib = new ModuleBuilder("lib");
        lib.fn("Object hello()", 0).str("from lib").op(-89);
        // lib's handleEvent returns its second argument (local 1), so a "ping" with "data" answers
        // "data".
        lib.fn("Object handleEvent(String, Object)", 2).op(102, 1, -89);
        lib.fn("void end()", 0).op(-63);
        install(lib);
        ModuleBuilder caller = new ModuleBuilder("caller");
        // ref adds a code-less entry whose name starts with "lib.", so the call made through it
        // runs lib's function.
        int hello = caller.ref("lib.Object hello()");
        caller.fn("Object handleEvent(String, Object)", 2).op(-82, 0, hello, -80, 0, -89);
        install(caller);
        install(failing("bad", true));
        install(failing("bad2", false));
        ModuleBuilder fin = new ModuleBuilder("fin");
        int end = fin.ref("lib.void end()");
        // fin asks for its own unload through native 223 and then calls lib's end(), which
        // finishes the run from inside another module.
        fin.fn("Object handleEvent(String, Object)", 2).str("fin").nat(223).op(-82, 0, end, -80, 0, -93); // unloads itself
        install(fin);
        StartTest.stop();
    }

    /**
     * Stops the run each test booted, so the next boot starts fresh.
     */
    @After
    public void tearDown() throws Exception {
        StartTest.stop();
    }

    @AfterClass
    public static void restore() throws Exception {
        StartTest.restore();
    }

    @Test
    public void entryPointsRunInOrderAndCloseOnUnload() throws Exception {
        boot("Helium-Start-Module", "seq");
        await(() -> module("seq") != null);
        ModuleManager mm = Suite.instance.getModuleManager();
        // The "log" event returns seq's StringBuffer. The record shows notifyRunlevel got true
        // between init and start.
        StringBuffer log = (StringBuffer) mm.sendEvent("seq", "log", null);
        assertEquals("<init>,init,run1,start,", log.toString());
        // unloadModule only queues the unload; unloadPending carries it out. The close entry then
        // appends "close" to the buffer already held.
        mm.unloadModule("seq");
        mm.unloadPending();
        assertEquals("<init>,init,run1,start,close", log.toString());
        assertFalse(mm.isModuleRunning("seq"));
    }

    @Test
    public void foregroundChangesReachTheModules() throws Exception {
        // With the background memory attribute set, the test expects the screen controller to be a
        // ForegroundDisplay.
        boot("Helium-Start-Module", "seq", "Nokia-MIDlet-bg-memory-size", "100");
        final ScreenController display = Suite.instance.getScreenController();
        assertTrue(display instanceof ForegroundDisplay);
        await(() -> module("seq") != null);
        StringBuffer log = (StringBuffer) Suite.instance.getModuleManager().sendEvent("seq", "log", null);
        // notifyRunlevel gets true in the foreground and false in the background
        display.hide(); // native 427: the phone takes the MIDlet to the background
        // await polls until both the suite state and the record match, with a single run0 after
        // the first start.
        await(() -> Suite.instance.state == 3 && log.toString().equals("<init>,init,run1,start,run0,"));
        display.showOverlay(); // native 426: showing something brings it back
        // Coming back reports run1 and calls start again, so start appears twice in the record.
        await(() -> display.isActive() && log.toString().endsWith("run0,run1,start,"));
    }

    @Test
    public void installListRunUninstall() throws Exception {
        boot("Helium-Start-Module", "app");
        await(() -> module("app") != null);
        ResourceManager rm = Suite.instance.getResourceManager();
        ModuleManager mm = Suite.instance.getModuleManager();
        ModuleBuilder b = new ModuleBuilder("inst");
        b.version = "2.1";
        b.fn("Object handleEvent(String, Object)", 2).str("inst ran").op(-89);
        // The theme is a nested ZIP with a minimal style.sx: format byte 3 and a zero style count,
        // the same header main() writes.
        ByteArrayOutputStream theme = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(theme)) {
            z.putNextEntry(new ZipEntry("style.sx"));
            z.write(new byte[] {3, 0, 0});
        }
        // Stored as the file "theme" in the module ZIP. After the install it appears in the themes
        // list and loads with the module.
        b.files.put("theme", theme.toByteArray());

        Value json = install(b);
        assertEquals("inst", json.getByKey("name").toString());
        assertEquals("2.1", rm.modulesToJson("inst").getAt(0).getByKey("version").toString());
        assertTrue(rm.getThemesJson().toText().contains("inst"));

        assertTrue(mm.ensureModule("inst"));
        assertEquals("inst ran", mm.sendEvent("inst", "x", null));
        assertTrue(module("inst").getTheme().isLoaded());

        mm.unloadModule("inst");
        mm.unloadPending();
        // uninstallModule gets the install result with an added "rm" pair set to "true". The test
        // unloads the module before this.
        json.append(Value.pairWith("rm", Value.fromString("true")));
        assertTrue(rm.uninstallModule(json));
        assertNull(rm.findModule("inst"));
        assertEquals(0, rm.modulesToJson("inst").size());
        assertFalse(mm.ensureModule("inst"));
        // The theme stays after the uninstall until deleteTheme removes it by module name and
        // version.
        assertTrue(rm.deleteTheme("inst", "2.1"));
    }

    @Test
    public void globalNamesTakeTheChosenLanguage() throws Exception {
        boot("Helium-Start-Module", "app");
        await(() -> module("app") != null);
        ResourceManager rm = Suite.instance.getResourceManager();
        ModuleManager mm = Suite.instance.getModuleManager();
        ModuleBuilder b = new ModuleBuilder("loc");
        // handleEvent returns global name 1, "loc:bye", which comes back translated. "hello" is
        // translated as strings[0] shows, while "missing" has no key and stays as written.
        b.globalNames = new String[] {"hello", "loc:bye", "missing"};
        b.fn("Object handleEvent(String, Object)", 2).op(-81, 0, 1, -89);
        // The "l" file holds a 0xE8ED header, the module name and version, and the key list. Then
        // comes a language count, and each language gives its name and one text per key, in key
        // order.
        ByteArrayOutputStream l = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(l);
        out.writeShort(0xE8ED);
        out.writeUTF("loc");
        out.writeUTF("1.0");
        ModuleBuilder.writeArray(out, new String[] {"hello", "bye"});
        out.writeShort(2);
        out.writeUTF("fi");
        ModuleBuilder.writeArray(out, new String[] {"Hei", "Hei hei"});
        out.writeUTF("de");
        ModuleBuilder.writeArray(out, new String[] {"Hallo", "Tschuess"});
        b.files.put("l", l.toByteArray());
        install(b);

        // The test reloads the module after each language change before reading its strings.
        rm.setDefaultLanguage("de");
        assertTrue(mm.ensureModule("loc"));
        assertEquals("Tschuess", mm.sendEvent("loc", "x", null));
        assertEquals("missing", module("loc").getScript().strings[2]);

        mm.unloadModule("loc");
        mm.unloadPending();
        rm.setDefaultLanguage("fi");
        assertTrue(mm.ensureModule("loc"));
        assertEquals("Hei", module("loc").getScript().strings[0]);
        assertEquals("Hei hei", mm.sendEvent("loc", "x", null));
    }

    @Test
    public void callsBetweenModulesLoadTheCalleeOnDemand() throws Exception {
        boot("Helium-Start-Module", "app");
        await(() -> module("app") != null);
        ModuleManager mm = Suite.instance.getModuleManager();
        // ensureModule loads caller only. lib starts on the first call through the "lib."
        // reference, and the direct ping then reaches that running lib.
        assertTrue(mm.ensureModule("caller"));
        assertFalse(mm.isModuleRunning("lib"));
        assertEquals("from lib", mm.sendEvent("caller", "x", null));
        assertTrue(mm.isModuleRunning("lib"));
        assertEquals("data", mm.sendEvent("lib", "ping", "data"));
    }

    @Test
    public void scriptErrorReportsModuleLineAndNative() throws Exception {
        boot("Helium-Start-Module", "app");
        await(() -> module("app") != null);
        ModuleManager mm = Suite.instance.getModuleManager();
        assertTrue(mm.ensureModule("bad"));
        mm.sendEvent("bad", "boom", null);
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < Logger.logBuffer.size; i++) {
            log.append(Logger.logBuffer.get(i));
        }
        // The trace names the module, the native (37 printed as 0x25) and the line, in that order.
        // The next check requires "at bad" to appear only once.
        assertTrue(log.toString(), log.indexOf("  at bad\n  at native 0x25\n  at line 7\n") != -1);
        assertEquals(log.toString(), log.indexOf("  at bad\n"), log.lastIndexOf("  at bad\n"));
        // the module's handler got the Java error once and marked it handled: the program goes on
        String errors = mm.sendEvent("bad", "get", null).toString();
        // onError saw exactly one error: its text starts with the exception class and holds no
        // second "java.lang".
        assertTrue(errors.startsWith("java.lang.NullPointerException"));
        assertEquals(errors, 0, errors.lastIndexOf("java.lang"));
        assertFalse(destroyed(StartTest.client));
        // and a stop asked for later still happens when the run returns
        mm.unloadModule("bad");
        mm.sendEvent("bad", "get", null);
        assertFalse(mm.isModuleRunning("bad"));

        // without a handler the error ends the program
        assertTrue(mm.ensureModule("bad2"));
        mm.sendEvent("bad2", "boom", null);
        await(() -> destroyed(StartTest.client));
        // The interpreter's static aborted flag is read by reflection. It is expected to be set
        // after the unhandled error and is cleared so later tests can run.
        Field aborted = StackInterpreter.class.getDeclaredField("aborted");
        aborted.setAccessible(true);
        assertTrue(aborted.getBoolean(null));
        aborted.setBoolean(null, false);
        assertNotNull(Suite.instance);
    }

    @Test
    public void finishEndsTheRunAsAReturnDoes() throws Exception {
        boot("Helium-Start-Module", "app");
        await(() -> module("app") != null);
        ModuleManager mm = Suite.instance.getModuleManager();
        // a function of another module finishes the run: no error, and the stop the run asked for happens
        assertTrue(mm.ensureModule("fin"));
        mm.sendEvent("fin", "x", null);
        // No "microthread has finished" message may reach the log: finishing through lib.end()
        // counts as an ordinary return.
        assertEquals(StartTest.log(), -1, StartTest.log().indexOf("microthread has finished"));
        assertFalse(mm.isModuleRunning("fin"));
        // lib, loaded by fin's call, keeps answering after fin is gone.
        assertEquals("data", mm.sendEvent("lib", "ping", "data"));
        assertFalse(destroyed(StartTest.client));
    }
}
