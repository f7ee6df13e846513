/*
 * Runlevel-driven host for the application's services, run on its own thread. Objects are
 * registered as entries with a level. Each pass of run initialises every entry, stops those above
 * the current state in reverse order, then starts and updates those at or below it in order.
 * Services are found by class through a class table filled on demand. setState wakes the loop,
 * setStateAndWait also blocks the caller until a pass at that level ends, and restart cycles down
 * to level 1 and back. Level 0 ends the loop and notifies the client destroyed.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import mango.client.Client;

public final class Suite implements Runnable {

    /**
     * Class per service index, filled on demand; a slot holding exceptionClass has not been tried
     * yet.
     */
    private static Class[] classTable;
    private static Class exceptionClass;

    /**
     * The most recently constructed Suite.
     */
    public static Suite instance;

    /**
     * Target runlevel, read at the start of each pass of run.
     */
    public int state = 0;

    /**
     * Set by signal and cleared when waitForWake returns, so a signal sent while a pass runs is
     * not lost.
     */
    private boolean notified;
    /**
     * True only while the loop thread is blocked inside waitForWake.
     */
    private boolean waiting = false;
    /**
     * Set by a forced signal that arrives during a pass; the pass checks it before each entry and
     * restarts from the top of the loop.
     */
    private boolean stopRequested = false;

    private RingList entries = new RingList();

    /**
     * One lock object per level 0 to 6 while a setStateAndWait caller waits for that level; null
     * when nobody waits.
     */
    private Object[] locks;

    private ModuleManager moduleManager;
    private ResourceManager resourceManager;
    private Client client;
    private Screen screenManager;
    private TaskScheduler scheduler;

    /**
     * Consumed by run, which then does one pass at level 1 before returning to the saved level.
     */
    private boolean restartRequested = false;

    /**
     * When true, run leaves its loop before starting another pass.
     */
    public boolean shutdown;

    /**
     * Each index is tried at most once. A successful load caches the class. A failed or skipped
     * load leaves the marker, which is then replaced by null, so later calls return null without
     * retrying. Indices 12, 14 and 15 load only when the matching optional API version property is
     * present.
     */
    public static Class loadClass(int index) {

        if (classTable == null) {
            try {
                exceptionClass = Class.forName("java.lang.Exception");
            } catch (Throwable t) {
            }
            // Sized to hold indices 0 to 22; a larger index throws.
            classTable = new Class[23];

            // Every slot starts with a marker class meaning "not loaded yet"
            for (int j = 0; j < classTable.length; j++) {
                classTable[j] = exceptionClass;
            }
        }

        if (classTable[index] == exceptionClass) {
            try {
                switch (index) {
                case 0:
                    classTable[index] = Class.forName("javax.microedition.midlet.MIDlet");
                    break;
                case 1:
                    classTable[index] = Class.forName("mango.client.Client");
                    break;
                case 2:
                    classTable[index] = Class.forName("cy");
                    break;
                case 3:
                    classTable[index] = Class.forName("unnamed.TaskScheduler");
                    break;
                case 4:
                    classTable[index] = Class.forName("java.util.Random");
                    break;
                case 5:
                    classTable[index] = Class.forName("javax.microedition.lcdui.Display");
                    break;
                case 6:
                    classTable[index] = Class.forName("unnamed.ScreenController");
                    break;
                case 7:
                    classTable[index] = Class.forName("unnamed.ForegroundDisplay");
                    break;
                case 8:
                    classTable[index] = Class.forName("unnamed.Screen");
                    break;
                case 9:
                    classTable[index] = Class.forName("unnamed.ModuleManager");
                    break;
                case 11:
                    classTable[index] = Class.forName("unnamed.SmsManager");
                    break;
                case 12:
                    if (System.getProperty("microedition.io.file.FileConnection.version") != null) 
                        classTable[index] = Class.forName("unnamed.FileStore");
                    break;
                case 13:
                    classTable[index] = Class.forName("unnamed.JmsInstaller");
                    break;
                case 14:
                    if (System.getProperty("microedition.location.version") != null) 
                        classTable[index] = Class.forName("mango.client.opt.location.LocationProviderImpl");
                    break;
                case 15:
                    if (System.getProperty("microedition.chapi.version") != null) 
                        classTable[index] = Class.forName("unnamed.ContentHandlerImpl");
                    break;
                case 16:
                    classTable[index] = Class.forName("unnamed.SApiConnection");
                    break;
                case 17:
                    classTable[index] = Class.forName("unnamed.ResourceManager");
                    break;
                case 18:
                    classTable[index] = Class.forName("unnamed.JsrCipher");
                    break;
                case 19:
                    classTable[index] = Class.forName("unnamed.ConnectionStream");
                    break;
                case 20:
                    classTable[index] = Class.forName("unnamed.DeviceControl");
                    break;
                case 21:
                    classTable[index] = Class.forName("unnamed.LightControl");
                    break;
                case 22:
                    classTable[index] = Class.forName("unnamed.OrientationHandler");
                }
            } catch (Throwable t) {
                Logger
                        .logError("Suite: Could not load class " + index,
                                t);
            }
        }

        if (classTable[index] == exceptionClass)
            classTable[index] = null;

        return classTable[index];
    }

    public Suite() {
        instance = this;
        locks = new Object[7];
    }

    /**
     * Returns at once when no lock is registered. Otherwise it waits until releaseSlot replaces
     * this lock, so a caller that arrives after the release does not block.
     */
    public final void awaitSlot(int slot) {
        Object lock;
        if ((lock = locks[slot]) == null)
            return;

        synchronized (lock) { 
            while (lock == locks[slot]) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Wakes all waiters, then clears the slot under locks, the same monitor setStateAndWait uses
     * to create locks.
     */
    private void releaseSlot(int slot) {

        Object lock;
        if ((lock = locks[slot]) == null)
            return;

        synchronized (lock) { 
            if (lock == locks[slot]) {
                lock.notifyAll();
                synchronized (locks) {
                    locks[slot] = null;
                }
            }
        }
    }

    /**
     * Skips waiting when a signal has already arrived; the finally block clears both flags on
     * every exit, including interruption.
     */
    private synchronized void waitForWake() {
        try {
            if (!notified) {
                waiting = true;
                wait();
            }
        } catch (InterruptedException ex) {
            return;
        } finally {
            waiting = false;
            notified = false;
        }
    }

    /**
     * force only aborts a pass in progress; when the loop is waiting, the notify alone wakes it.
     */
    public synchronized void signal(boolean force) {
        notified = true;
        if (force) {
            if (!waiting) {
                stopRequested = true;
            }
        }
        notifyAll();
    }

    /**
     * Loads the class for classIndex and registers a new instance of it; returns false when the
     * class is unavailable or construction fails.
     */
    public final synchronized boolean addInstanceOfClass(int level, int classIndex) {
        try {
            Class cls;
            if ((cls = loadClass(classIndex)) == null) {
                return false;
            }
            addObject(level, cls.newInstance());
            return true;
        } catch (Throwable t) {
            Logger.logLine("Suite5: Could not add instance of class "
                    + classIndex + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * A payload already registered, compared by identity, is ignored.
     */
    public final synchronized void addObject(int level, Object payload) {
        for (int i = 0; i < entries.size; i++) {
            if (((EventRecord) entries.get(i)).payload == payload) {
                return;
            }
        }

        EventRecord entry = new EventRecord(this, level, payload);
        entries.add(entry);
        // The client is marked started at once, so startEntry never calls onStart on it; on the
        // way down stopEntry still calls onFinish.
        if (getClient() == entry.payload)
            entry.consumed = true;

        // Wakes the loop without aborting a running pass, so the new entry is handled on the next
        // pass.
        signal(false);
    }

    /**
     * Returns the first entry whose payload is an instance of the indexed class, or null when the
     * class or such an entry is missing.
     */
    public final synchronized Object getService(int index) {
        Class cls;
        if ((cls = loadClass(index)) != null) {
            return findInstance(cls);
        }
        return null;
    }

    private synchronized Object findInstance(Class cls) {
        Object o = null;

        for (int i = 0; i < entries.size; i++) {
            EventRecord entry;
            if (
                (entry = (EventRecord) entries.get(i)).payload != null &&
                cls.isAssignableFrom(entry.payload.getClass())
            ) {
                o = entry.payload;
                break;
            }
        }

        return o;
    }

    public final synchronized boolean isLoaded(String name) {
        for (int i = 0; i < entries.size; i++) {
            EventRecord entry;
            if (
                (entry = (EventRecord) entries.get(i)).payload instanceof SuiteService &&
                ((SuiteService) entry.payload).supports(name)
            ) {
                return true;
            }
        }

        return false;
    }

    public final ScreenController getScreenController() {
        return (ScreenController) getService(6);
    }

    public final Display getDisplay() {
        return (Display) getService(5);
    }

    /**
     * These cached getters keep only non-null results, so a lookup made before registration is
     * repeated on the next call.
     */
    public final Client getClient() {
        Client client;
        if ((client = this.client) == null) {
            this.client = client = (Client) getService(1);
        }
        return client;
    }

    public final Screen getScreenManager() {
        Screen screenManager;
        if ((screenManager = this.screenManager) == null) {
            this.screenManager = screenManager = (Screen) getService(8);
        }
        return screenManager;
    }

    public final ModuleManager getModuleManager() {
        ModuleManager moduleManager;
        if ((moduleManager = this.moduleManager) == null) {
            this.moduleManager = moduleManager = (ModuleManager) getService(9);
        }
        return moduleManager;
    }

    public final ResourceManager getResourceManager() {
        ResourceManager resourceManager;
        if ((resourceManager = this.resourceManager) == null) {
            this.resourceManager = resourceManager = (ResourceManager) getService(17);
        }
        return resourceManager;
    }

    public final TaskScheduler getScheduler() {
        TaskScheduler scheduler;
        if ((scheduler = this.scheduler) == null) {
            this.scheduler = scheduler = (TaskScheduler) getService(3);
        }
        return scheduler;
    }

    /**
     * Targets below 4 force a signal that aborts a running pass; 4 and above only wake the loop.
     */
    public final void setState(int newState) {
        synchronized (this) {
            if (state != newState) {
                state = newState;
            }
            signal(newState < 4);
        }
    }

    /**
     * The lock is created before the state change so that the pass serving this level finds and
     * releases it; the caller then blocks until that happens.
     */
    public final void setStateAndWait(int level) {
        synchronized (locks) {
            if (locks[level] == null) {
                locks[level] = new Object();
            }
        }
        setState(level);
        awaitSlot(level);
    }

    /**
     * The forced signal aborts any pass in progress.
     */
    public final void restart() {
        Logger.logInfo("restarting");
        restartRequested = true;
        signal(true);
    }

    /**
     * Runs once per entry: creates the payload from typeName when it is absent, then calls
     * onCreate. handled is set even on failure, so a failed init is not repeated.
     */
    private void initEntry(EventRecord entry) {
        if (!entry.handled) {
            try {
                if (entry.payload == null) {
                    entry.payload = Class.forName(entry.typeName).newInstance();
                }

                if (entry.payload instanceof SuiteService) {
                    ((SuiteService) entry.payload).onCreate(this);
                }
            } catch (Throwable t) {
                Logger.logError("Suite: error in init of " + entry.typeName, t);
            } finally {
                entry.handled = true;
            }
        }
    }

    /**
     * consumed marks a started entry and is set even when onStart throws, so stopEntry will still
     * call onFinish.
     */
    private void startEntry(EventRecord entry) {
        if (!entry.consumed) {
            try {
                if (entry.payload instanceof SuiteService) {
                    ((SuiteService) entry.payload).onStart(this);
                }
            } catch (Throwable t) {
                Logger.logError("Suite: error in start of " + entry.typeName, t);
            } finally {
                entry.consumed = true;
            }
        }
    }

    /**
     * Called on every pass for each started entry at or below the runlevel.
     */
    private void updateEntry(EventRecord entry) {
        if (entry.consumed) {
            if (entry.payload instanceof SuiteService) {
                try {
                    ((SuiteService) entry.payload).onUpdate(this);
                } catch (Throwable t) {
                    Logger.logError("Suite: error in update of " + entry.typeName, t);
                }
            }
        }
    }

    /**
     * Clears consumed even on failure, so a later pass can start the entry again.
     */
    private void stopEntry(EventRecord entry) {
        if (entry.consumed) {
            try {
                if (entry.payload instanceof SuiteService) {
                    ((SuiteService) entry.payload).onFinish(this);
                }
            } catch (Throwable t) {
                Logger.logError("Suite: error in stop of " + entry.typeName, t);
            } finally {
                entry.consumed = false;
            }
        }
    }

    /**
     * Copies the list under the Suite monitor, so entries added during a pass are picked up on the
     * next one.
     */
    private synchronized void syncEntries(RingList list) {
        list.addAll(entries);
    }

    public final void run() {
        try {

            Logger.logMessage("Suite: start");
            int pendingLevel = -1;
            int index;
            RingList pending = new RingList();

            mainLoop: while (!shutdown) {
                int runlevel = state;
                // If a stop arrives during this restart pass, pendingLevel stays set and the next
                // iteration goes straight to the saved level.
                if (restartRequested) {
                    // Drop to level 1 first, then come back to the saved level
                    pendingLevel = state;
                    runlevel = 1;
                    state = runlevel;
                    restartRequested = false;
                } else if (pendingLevel >= 0) {
                    runlevel = pendingLevel;
                    state = runlevel;
                    pendingLevel = -1;
                }

                // An abandoned pass left its copy in pending; it is taken afresh.
                pending.clear();
                syncEntries(pending);

                stopRequested = false;

                // Initialisation covers every entry whatever its level and is not interrupted by
                // stopRequested.
                for (index = 0; index < pending.size; ++index) {
                    initEntry((EventRecord) pending.get(index));
                }

                // Stops in reverse registration order. With entry codes 2, 3 and 5 at runlevel 3,
                // the code-5 entry is stopped if it was started, and then 2 and 3 are started and
                // updated below.
                for (index = pending.size - 1; index >= 0; --index) {
                    if (stopRequested) {
                        // Waiters on this level are released before the loop restarts with the new
                        // state.
                        releaseSlot(runlevel);
                        continue mainLoop;
                    } else {
                         EventRecord entry;
                        if ((entry = (EventRecord) pending.get(index)).code > runlevel) {
                            stopEntry(entry);
                        }
                    }
                }

                // At level 0, every entry with a positive code has now been stopped, and no start
                // or update runs.
                if (runlevel == 0) 
                    break mainLoop;

                for (index = 0; index < pending.size; ++index) {
                    if (stopRequested) {
                        releaseSlot(runlevel);
                        continue mainLoop;
                    } else {
                         EventRecord entry;
                        if ((entry = (EventRecord) pending.get(index)).code <= runlevel) {
                            startEntry(entry);
                        }
                    }
                }

                for (index = 0; index < pending.size; ++index) {
                    if (stopRequested) {
                        releaseSlot(runlevel);
                        continue mainLoop;
                    } else {
                         EventRecord entry;
                        if ((entry = (EventRecord) pending.get(index)).code <= runlevel) {
                            updateEntry(entry);
                        }
                    }
                }

                releaseSlot(runlevel);
                pending.clear();

                // After a restart pass the loop continues at once to restore the saved level.
                if (pendingLevel == -1) {
                    waitForWake();
                }
            }

            Logger.logMessage("Suite: stopped");
            // Shutdown order: close record stores, release setStateAndWait(0) callers, then notify
            // the client it is destroyed.
            RmsStore.closeAll();
            releaseSlot(0);
            client.notifyDestroyed();
        } catch (Throwable t) {
        }
    }
}
