package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.StartTest.await;
import static unnamed.StartTest.boot;
import static unnamed.StartTest.module;

import org.junit.After;
import org.junit.Test;

/** Script timers (natives 325 and 326) on the TaskScheduler, as a module schedules them. */
public class TimerTest {

    @After
    public void tearDown() throws Exception {
        StartTest.stop();
    }

    private static int count(StringBuffer log, char c) {
        int n = 0;
        for (int i = 0; i < log.length(); i++) {
            n += log.charAt(i) == c ? 1 : 0;
        }
        return n;
    }

    @Test
    public void timersFireAndStopWithTheirModule() throws Exception {
        boot("Helium-Start-Module", "app");
        await(() -> module("app") != null);
        // init() schedules once() after 1 ms, again() and self() every 1 ms, keeping the two
        // repeating tasks in globals 1 and 2; each appends to global 0, and self() cancels itself
        ModuleBuilder b = new ModuleBuilder("tick");
        b.objectGlobals = 3;
        b.fn("void <init>()", 0).nat(126).op(114, 0, 1, -93);
        ModuleTest.log(b.fn("void once()", 0), "o").op(-93);
        ModuleTest.log(b.fn("void again()", 0), "r").op(-93);
        ModuleTest.log(b.fn("void self()", 0), "s").op(110, 2, -112);
        // Jumps past the "c" log and the cancel while global 2 is still unset; init() stores the
        // task there only after scheduling it, so self() may run first.
        int unset = b.ifFalse();
        ModuleTest.log(b.op(110, 2).nat(212), "c").here(unset).op(-93);
        b.fn("void init()", 0).op(17, -82, 0, b.index("void once()")).nat(325).op(1)
                .op(17, 17, -82, 0, b.index("void again()")).nat(326).op(114, 1, 1)
                .op(17, 17, -82, 0, b.index("void self()")).nat(326).op(114, 2, 1, -93);
        b.fn("Object handleEvent(String, Object)", 2).op(110, 0, -89);
        ModuleTest.install(b);
        ModuleManager mm = Suite.instance.getModuleManager();
        assertTrue(mm.ensureModule("tick"));
        final StringBuffer log = (StringBuffer) mm.sendEvent("tick", "log", null);
        // "c" exactly once means self() ran its cancel a single time; once() fires a single time
        // while again() keeps repeating.
        await(() -> count(log, 'o') == 1 && count(log, 'r') >= 3 && count(log, 'c') == 1);

        // a cancelled task runs no more, though the phone's timer runs a repeating task again
        // after a cancel in its own run
        Object[] globals = module("tick").getScript().objectStatics;
        // Running the cancelled task by hand must add no "s".
        int n = count(log, 's');
        ((ScriptTask) globals[2]).run();
        assertEquals(n, count(log, 's'));

        // unloading the module cancels its timers
        ScriptTask again = (ScriptTask) globals[1];
        mm.unloadModule("tick");
        mm.unloadPending();
        // After the unload, the repeating task's callback can no longer run.
        assertFalse(StackInterpreter.canRun(again.callback));
    }
}
