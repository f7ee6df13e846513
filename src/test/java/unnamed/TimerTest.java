package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.StartTest.await;
import static unnamed.StartTest.boot;
import static unnamed.StartTest.module;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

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
        // init() schedules once() after 1 ms and again() every 1 ms; each appends to global 0
        ModuleBuilder b = new ModuleBuilder("tick");
        b.objectGlobals = 1;
        b.fn("void <init>()", 0).nat(126).op(114, 0, 1, -93);
        ModuleTest.log(b.fn("void once()", 0), "o").op(-93);
        ModuleTest.log(b.fn("void again()", 0), "r").op(-93);
        b.fn("void init()", 0).op(17, -82, 0, b.index("void once()")).nat(325).op(1)
                .op(17, 17, -82, 0, b.index("void again()")).nat(326).op(1, -93);
        b.fn("Object handleEvent(String, Object)", 2).op(110, 0, -89);
        ModuleTest.install(b);
        ModuleManager mm = Suite.instance.getStorage();
        assertTrue(mm.ensureModule("tick"));
        final StringBuffer log = (StringBuffer) mm.sendEvent("tick", "log", null);
        await(() -> count(log, 'o') == 1 && count(log, 'r') >= 3);
        Thread.sleep(50);
        assertEquals(1, count(log, 'o'));

        // unloading the module cancels its timers
        mm.unloadModule("tick");
        mm.unloadPending();
        // a run already under way ends before the timer runs its next task
        AtomicBoolean idle = new AtomicBoolean();
        ((Timer) StartTest.field(TaskScheduler.class, "timer").get(Suite.instance.getFileSystem())).schedule(new TimerTask() {
            public void run() {
                idle.set(true);
            }
        }, 0);
        await(idle::get);
        int n = log.length();
        Thread.sleep(100);
        assertEquals(n, log.length());
    }
}
