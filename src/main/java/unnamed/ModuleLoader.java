/*
 * Drives one script module through its lifecycle. The constructor reads module.properties from the
 * module's data source, fills in name, version and namespace, and loads a matching theme.
 * loadScript then reads the script, looks up nine handler functions by signature, reads the
 * keys.map string tables and resolves them through the host; for the start module it also decides
 * the text direction. start, stop, setFocused, sendEvent and runStartHandler run those handlers on
 * an interpreter borrowed from the host, always returned in a finally block. unloadModule disposes
 * the script, cancels its pending callbacks and resets all state.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Loaded Script module
 */
public final class ModuleLoader {

    /** Client */
    private Suite suite = Suite.instance;
    /** Script host */
    private ModuleManager host;
    /** Module info */
    private ModuleData module;
    /** Module metainfo */
    private Hashtable properties;
    /** Module name */
    private String moduleName;
    /** Module version */
    private String moduleVersion;
    /** Is module loaded */
    private boolean loaded = false;
    /** Is module started */
    private boolean started = false;
    /** Haxe script */
    private ScriptModule script;
    /** Script function callbacks */
    private QueuedTask[] handlers;
    /** Resources as RMS record store */
    private RmsStore resources;
    /** Module namespace */
    private String namespace;
    /** Module theme */
    private StyleSheet theme;
    /** Right-to-left languages */
    private static String rtlLanguages = " ar he ur fa ";
    /** Last notified runlevel, 0=none, 1=not focused, 2=focused */
    private byte runlevel = 0;

    /**
     * Constructor
     */
    ModuleLoader(ModuleManager host, ModuleData module) {
        this.host = host;
        this.module = module;
        // Properties are read during construction, so the data source must already be readable.
        this.properties = MiscUtils.readProperties(
                            this.module.getDataSource().openStream("module.properties"), true);
        moduleName = (String) properties.get("Module-Name");
        moduleVersion = (String) properties.get("Module-Version");
        namespace = (String) properties.get("Module-Namespace");
        // A missing or empty Module-Namespace falls back to the module name.
        if (namespace == null || namespace.length() == 0) {
            namespace = moduleName;
        }
        // The theme is looked up by name and parsed version. A load failure is only logged, and
        // the module is still created with the unloaded theme.
        theme = suite.getResourceManager().findTheme(moduleName, MiscUtils.parseVersion(moduleVersion));
        if (theme != null && !theme.isLoaded()) {
            try {
                theme.load();
            } catch (Exception e) {
                Logger.logError("module theme load failed", e);
            }
        }
    }

    public final StyleSheet getTheme() {
        return theme;
    }

    public final String getProperty(String name) {
        if (properties != null) return (String) properties.get(name);
        return null;
    }

    /**
     * Closes the data source if one is set and clears the field either way, so a second call does
     * nothing further.
     */
    final void closeDataSource() {
        ModuleData module = this.module;
        if (module.dataSource != null) {
            module.dataSource.close();
        }
        module.dataSource = null;
    }

    /**
     * Load Haxe script.
     */
    public final void loadScript() {
        try {
            String scriptFile = (String) properties.get("Module-Script");
            // Without Module-Script the file name is the module name plus ".hx".
            if (scriptFile == null) scriptFile = moduleName + ".hx";
            final DataReader in = module.getDataSource().openStream(scriptFile);
            try {
                final ScriptModule script = ScriptModule.read(moduleName, in);
                if (script != null) {
                    script.loader = this;
                    this.script = script;
                    // Slots are fixed: 0 init, 1 close, 2 start, 3 actionPerformed, 4 keyAction, 5
                    // getSoftKey, 6 getMenu, 7 notifyRunlevel, 8 handleEvent. getHandler later
                    // filters out slots that cannot run.
                    final QueuedTask[] handlers = new QueuedTask[9];
                    handlers[0] = script.findFunction("void init()");
                    handlers[1] = script.findFunction("void close()");
                    handlers[2] = script.findFunction("void start()");
                    handlers[3] = script.findFunction("boolean actionPerformed(Shell, Component, int)");
                    handlers[6] = script.findFunction("Menu getMenu(Shell, Component)");
                    handlers[5] = script.findFunction("MenuItem getSoftKey(Shell, Component, int)");
                    handlers[4] = script.findFunction("boolean keyAction(Component, int, int)");
                    handlers[7] = script.findFunction("void notifyRunlevel(boolean)");
                    handlers[8] = script.findFunction("Object handleEvent(String, Object)");
                    this.handlers = handlers;
                }
            } finally {
                // The script stream is closed even when reading fails.
                MiscUtils.closeQuietly(in);
            }
            /*** Read string tables ***********************************************/
            if (script == null) throw new IllegalStateException("Script must be loaded before strings");
            // Reached only when the script field is set. A null from ScriptModule.read makes the
            // check above throw, and the outer catch logs that before unloading.
            final DataReader in2 = module.getDataSource().openStream("keys.map");
            // keys.map holds two arrays read back to back from one stream: the source list first,
            // then the strings. resolveStrings fills these in place.
            final String[] sources = MiscUtils.readStringArray(in2, false);
            final String[] strings = MiscUtils.readStringArray(in2, true);
            script.stringSources = sources;
            script.strings = strings;
            // With an empty source list the module's own namespace is the only source.
            this.host.resolveStrings(this.script.strings,
                                      (this.script.stringSources.length == 0) ? new String[]{this.namespace} :
                                      this.script.stringSources, this.namespace);
            // Only the start module sets the global text direction.
            if (this.host.startModule == this) {
                final String[] directionKey = new String[] {"language.r2l"};
                this.host.resolveStrings(directionKey, (this.script.stringSources.length == 0) ?
                                          new String[]{this.namespace} : this.script.stringSources, this.namespace);
                try {
                    // A numeric language.r2l value wins. If it cannot be parsed, a locale whose
                    // first two letters appear in rtlLanguages, e.g. "ar_EG", sets the direction
                    // to 1.
                    Logger.textDirection = Integer.parseInt(directionKey[0]);
                } catch (Exception e) {
                    final String locale = Logger.getLocale();
                    if (locale != null && locale.length() >= 2) {
                        if (ModuleLoader.rtlLanguages.indexOf(
                                    locale.substring(0, 2), 0) != -1) {
                            Logger.logMessage(locale + " is R2L");
                            Logger.textDirection = 1;
                        }
                    }
                }
                // Any direction other than 1, e.g. a parsed 2, is forced to 0. Right-to-left also
                // calls resolveAll on the host theme.
                if (Logger.textDirection == 1) {
                    this.host.theme.resolveAll();
                } else Logger.textDirection = 0;
            }
            // loaded becomes true only after every step has succeeded; any exception unloads the
            // module instead.
            this.loaded = true;
        } catch (Exception e) {
            Logger.logError("load failed", e);
            unloadModule();
        }
    }

    /**
     * The script field is cleared before disposal, so getScript returns null during cleanup. Its
     * HTTP, scheduler, resource-manager and message-service callbacks are then cancelled.
     */
    public final void unloadModule() {
        Logger.logMessage("Unloading module " + this.moduleName);
        final ScriptModule script = this.script;
        this.script = null;
        if (script != null) {
            script.dispose();
            HttpRequest.cancelCallbacks(script);
            this.suite.getScheduler().cancelTasksFor(script);
            this.suite.getResourceManager().removeCallbacks(script);
            ((MessageService)this.suite.getService(11)).cancelCallbacks(script);
        }
        // The handler array is detached before each entry is cleared, so getHandler returns null
        // from here on.
        final QueuedTask[] handlers = this.handlers;
        this.handlers = null;
        if (handlers != null) {
            for (int i = 0; i < handlers.length; i++) {
                if (handlers[i] != null) {
                    handlers[i].clearFields();
                    handlers[i] = null;
                }
            }
        }
        if (this.resources != null) {
            this.resources.close();
            this.resources = null;
        }
        // The theme is reset and dropped, so getTheme returns null after unloading. A repeated
        // unload finds every field null and only logs and resets the flags.
        if (this.theme != null) {
            this.theme.reset();
            this.theme = null;
        }
        this.loaded = false;
        this.started = false;
        this.runlevel = 0;
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final boolean isStarted() {
        return this.started;
    }

    public final String getModuleName() {
        return this.moduleName;
    }

    /**
     * Resources are looked up under res/ in the module's data source.
     */
    public final byte[] readResource(String name) {
        return this.module.getDataSource().readBytes("res/" + name);
    }

    public final ScriptModule getScript() {
        return this.script;
    }

    public final RmsStore getResourceCache() {
        // The store is reopened when it is absent or reports itself closed.
        if (this.resources == null || this.resources.isClosed()) {
            this.resources = RmsStore.open("@d_" + this.moduleName);
        }
        return this.resources;
    }

    /**
     * notifyRunlevel (slot 7) gets the focus state only when it differs from the last one sent,
     * e.g. two calls with true run it once. runlevel is updated in finally, so a failing handler
     * still counts as notified.
     */
    public final void setFocused(boolean focused) {
        final QueuedTask handler = getHandler(7);
        if (handler != null) {
            if (this.runlevel != (focused ? 2 : 1)) {
                final StackInterpreter interp = this.host.obtainInterpreter();
                try {
                    interp.setBoolean(1, focused);
                    interp.execute(handler);
                } finally {
                    this.host.releaseInterpreter(interp);
                    this.runlevel = (byte) (focused ? 2 : 1);
                }
            }
        }
    }

    /**
     * handleEvent (slot 8) receives type and data in slots 1 and 2, and its return value is read
     * from slot 0. Without a runnable handler the result is null.
     */
    public final Object sendEvent(String type, Object data) {
        final QueuedTask handler = getHandler(8);
        Object result = null;
        if (handler != null) {
            final StackInterpreter interp = this.host.obtainInterpreter();
            try {
                interp.setObject(1, type);
                interp.setObject(2, data);
                interp.execute(handler);
                result = interp.getObject(0);
            } finally {
                this.host.releaseInterpreter(interp);
            }
        }
        return result;
    }

    /**
     * started is set before init runs, so a start call made during init does nothing.
     */
    public final void start() {
        if (!this.started) {
            this.started = true;
            invoke(getHandler(0));
        }
    }

    /**
     * The close handler runs while started is still true. Clearing runlevel afterwards makes the
     * next setFocused notify again.
     */
    public final void stop() {
        if (this.started) {
            invoke(getHandler(1));
            this.started = false;
            this.runlevel = 0;
        }
    }

    /**
     * Runs the start handler (slot 2) on every call, without checking started.
     */
    public final void runStartHandler() {
        invoke(getHandler(2));
    }

    private void invoke(QueuedTask handler) {
        if (handler != null) {
            final StackInterpreter interp = this.host.obtainInterpreter();
            try {
                interp.execute(handler);
            } finally {
                this.host.releaseInterpreter(interp);
            }
        }
    }

    /**
     * Returns null before loadScript, after an unload, or when the slot's function cannot run.
     * Once handlers exist, an id above 8 fails with an array index error.
     */
    public final QueuedTask getHandler(final int id) {
        final QueuedTask[] arr = this.handlers;
        QueuedTask handler = (arr != null) ? arr[id] : null;
        if (!StackInterpreter.canRun(handler)) handler = null;
        return handler;
    }

}
