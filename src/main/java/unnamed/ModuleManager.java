/*
 * Tracks the suite state as a runlevel and loads or unloads script modules, the start module and
 * the theme when it changes, all under the screen manager's lock. Levels below 4 count as
 * background. Rising to 3 or above resolves the start module, applies a theme and starts the
 * module; dropping below 3 unloads everything. Modules can also be loaded on demand with
 * ensureModule and unloaded later through a queue flushed in onHide. Localized strings are cached
 * until the next runlevel change or ensureModule call.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import mango.client.Client;

public class ModuleManager implements SuiteService, StateListener {

	/**
	 * Holds at most 4 interpreters, added only while the suite state is 4 or more. Guarded by its
	 * own monitor.
	 */
	private RingList interpreterPool = new RingList();

	private Suite suite;
	private int runlevel;
	
	private ResourceManager resources;
	
	/**
	 * Newest module first, since loadModule inserts at index 0.
	 */
	private RingList modules = new RingList();
	/**
	 * Filled by unloadModule and emptied only by unloadPending.
	 */
	private RingList unloadQueue = new RingList();
	
	ModuleLoader startModule;	
	/**
	 * Records whether the start handler has run since the start module was set. It is reset
	 * whenever the start module is removed or the runlevel drops below 3.
	 */
	private boolean startModuleInitialized = false;

	/**
	 * Maps a localization source name to its loaded string table.
	 */
	private Hashtable strings;

	public ModuleManager() {
		suite = Suite.instance;
		resources = suite.getResourceManager();
		suite.getScreenController().setListener(this);
	}

	public final void onCreate(Suite suite) {
	}

	public final void onStart(Suite suite) {
		setRunlevel(suite.state);
	}

	public final void onUpdate(Suite suite) {
		setRunlevel(suite.state);
	}

	public final void onFinish(Suite suite) {
		setRunlevel(suite.state);
	}

	public final boolean supports(String category) {
		return false;
	}

	/**
	 * Example, 3 to 6: isBg is false and the old level was background, so changed is true.
	 * runlevelUp runs, started modules are told they are focused, and the start handler reruns.
	 * For 6 to 5, changed is false and runlevelDown does nothing. The finally block records the
	 * new level even if a step throws.
	 */
	private void setRunlevel(int rl) {
		if (runlevel == rl) {
			return;
		}
		boolean isBg = (rl < 4);
		try {
			if (rl != runlevel) {
				boolean changed = (isBg != (runlevel < 4));
				synchronized (suite.getScreenManager()) {
					boolean runlevelUp = rl > runlevel;
					if (runlevelUp) {
						runlevelUp(rl, isBg, changed);
					} else {
						runlevelDown(rl, isBg, changed);
					}
					notifyModules(isBg);
					if (runlevelUp) {
						if (startModule != null) {
							// The start handler runs once after the start module is set, and again
							// each time the app returns to the foreground.
							if (!startModuleInitialized || (!isBg && changed)) {
								startModule.runStartHandler();
								startModuleInitialized = true;
							}
						}
					}
					clearStrings();
				}
			}
		} finally {
			runlevel = rl;
		}
	}

	private void runlevelUp(int rl, boolean isBg, boolean changed) {
		Logger.logInfo("runlevelUp, rl=" + rl + ", isBg=" + isBg + ", changed=" + changed);
		// Below 3 nothing is loaded on the way up.
		if (rl >= 3) {
			try {
				if (startModule == null) {
					Client client = (Client)suite.getService(1);
					String moduleName = client.getAppProperty("Helium-Start-Module");
					// A missing start module is logged and passed to openUrl with no URL, which stops
					// the program unless Nokia-MIDlet-no-exit is set; no module is started then.
					if (moduleName == null || moduleName.length() == 0) {
						throw new Exception("Start module not set, cannot start!");
					}
					startModule = findModule(moduleName);
					if (startModule == null) {
						startModule = loadModule(moduleName);
						if (startModule == null) {
							throw new Exception("Could not load start module " + moduleName);
						}
					}
					Logger.logDebug("Start module name: " + moduleName + ", module=" + startModule);
				}
				// On a background/foreground switch, a theme is dropped when returning to the
				// foreground if the bgTheme property names a theme other than resources.themeName.
				// applyTheme then finds the foreground theme; a theme that was kept is reset
				// instead.
				if (changed && theme != null) {
					if (!isBg) {
						String bgThemeName = getProperty("bgTheme");
						if (bgThemeName != null && !bgThemeName.equals(resources.themeName)) {
							theme = null;
						}
					}
					if (theme != null) {
						theme.reset();
					}
				}
				applyTheme(isBg);
			} catch (Exception e) {
				Logger.logError("App init failed", e);
				openUrl(null);
			}
			// Example: 2 to 3 starts the module (background), 3 to 4 starts it (switch), 4 to 6
			// does not. loadAndStart skips loading a script that is already loaded.
			if ((isBg || changed) && startModule != null) {
				loadAndStart(startModule);
			}
		}		
	}

	private void runlevelDown(int rl, boolean isBg, boolean changed) {
		Logger.logInfo("runlevelDown, rl=" + rl + ", isBg=" + isBg + ", changed=" + changed);
		// Below 3 everything is torn down. Staying at 3 or above while crossing into the
		// background only swaps the theme.
		if (rl < 3) {
			unloadAllModules();
			startModule = null;
			startModuleInitialized = false;
			clearStrings();
			releaseTheme();
		} else if (changed) {
			reloadTheme();
		}
	}

	public final void openUrl(String url) {
		Client client = (Client)suite.getService(1);
		client.openUrl(url);
	}

	private ModuleLoader findModule(String moduleName) {
		for (int i = 0; i < modules.size; ++i) {
			ModuleLoader module = (ModuleLoader)modules.get(i);
			if (moduleName.equals(module.getModuleName())) {
				return module;
			}
		}
		return null;
	}

	/**
	 * Throws if the name is already loaded; returns null when no module data exists. New modules
	 * go to the front of the list.
	 */
	private ModuleLoader loadModule(String moduleName) {
		if (findModule(moduleName) != null) {
			throw new IllegalArgumentException("Module already exists");
		}

		ModuleLoader result = null;
		ModuleData data = resources.findModule(moduleName);
		if (data != null) {
			result = new ModuleLoader(this, data);
			modules.insert(0, result);
		} else {
			Logger.logLine("Could not instantiate module " + moduleName);
		}
		return result;
	}

	/**
	 * The module leaves the list before it is stopped, unloaded and has its data source closed.
	 */
	private void removeModule(ModuleLoader module) {
		modules.removeObject(module);
		module.stop();
		module.unloadModule();
		module.closeDataSource();
		// clear reference
		if (module == startModule) {
			startModule = null;
			startModuleInitialized = false;
		}
	}

	private void unloadAllModules() {
		// Always takes index 0, because removeModule shrinks the list.
		while (modules.size > 0) {
			removeModule((ModuleLoader)modules.get(0));
		}
	}

	private static void loadAndStart(ModuleLoader module) {
		if (!module.isLoaded()) {
			module.loadScript();
		}
		module.start();
	}

	private void notifyModules(boolean isBg) {
		for (int i = 0; i < modules.size; ++i) {
			ModuleLoader module = (ModuleLoader)modules.get(i);
			if (module.isLoaded() && module.isStarted()) {
				module.setFocused(!isBg);
			}
		}		
	}

	/**
	 * Returns true only if the module ends up started. Exceptions are logged, not thrown. A module
	 * that fails to start is removed entirely, even if it was loaded before this call.
	 */
	public final boolean ensureModule(String moduleName) {
		if (moduleName == null || moduleName.length() == 0) {
			return false;
		}
		ModuleLoader module = null;
		try {
			module = findModule(moduleName);
			if (module == null) {
				module = loadModule(moduleName);
			}
			if (module != null) {
				loadAndStart(module);
			}
		} catch (Exception e) {
			Logger.logError("loadModule " + moduleName + " failed", e);
		}
		boolean result = (module != null && module.isStarted());
		if (!result && module != null) {
			removeModule(module);
		}
		clearStrings();
		return result;
	}

	/**
	 * Only queues the module. It is removed in unloadPending, which onHide calls under the screen
	 * manager's lock.
	 */
	public final void unloadModule(String moduleName) {
		if (moduleName == null || moduleName.length() <= 0) {
			return;
		}
		ModuleLoader module = findModule(moduleName);
		if (module != null) {
			unloadQueue.add(module);
		}
	}

	public final void unloadPending() {
		while (!unloadQueue.isEmpty()) {
			ModuleLoader module = (ModuleLoader)unloadQueue.removeAt(0); 
			removeModule(module);
		}
	}

	public final boolean isModuleRunning(String moduleName) {
		if (moduleName == null || moduleName.length() == 0) {
			return false;
		}
		ModuleLoader module = findModule(moduleName);
		if (module != null && module.isLoaded() && module.isStarted()) {
			return true;
		}
		return false;
	}

	/**
	 * Makes sure the module is running, then reruns its start handler.
	 */
	public final boolean restartModule(String moduleName) {
		if (!ensureModule(moduleName)) {
			return false;
		}
		ModuleLoader module = findModule(moduleName);
		if (module != null && module.isStarted()) {
			module.runStartHandler();
			return true;
		}
		return false;
	}

	public final RingList getModules() {
		return modules;
	}

	public final Object sendEvent(String moduleName, String event, Object obj) {
		ModuleLoader module = findModule(moduleName);
		if (module == null) {
			Logger.logLine("sendEvent: " + moduleName + " does not exists");
			return null;
		}
		return module.sendEvent(event, obj);
	}

	/**
	 * Names of loaded and started modules, newest first.
	 */
	public final RingList getActiveModules() {
		RingList result = new RingList(this.modules != null ? this.modules.size : 0);
		RingList modules = this.modules;
		if (modules != null) {
			for (int i = 0; i < modules.size; ++i) {
				ModuleLoader module = (ModuleLoader)modules.get(i);
				if (module != null && module.isLoaded() && module.isStarted()) {
					result.add(module.getModuleName());
				}
			}
		}
		return result;
	}

	/**
	 * Replaces each name in place with its localized text. A source's table is loaded once per
	 * cache lifetime, using the current locale and the resource default language. Sources that
	 * yield no table are retried on each call.
	 */
	public final void resolveStrings(String[] names, String[] localizationSources, String defaultSource) {
		if (strings == null) {
			strings = new Hashtable();
		}
		for (int i = 0; i < localizationSources.length; ++i) {
			if (!strings.containsKey(localizationSources[i])) {
				String defaultLanguage = Logger.getLocale();
				LanguageSource source = resources.findLocalization(localizationSources[i]);
				if (source != null) {
					Hashtable table = source.loadStrings(defaultLanguage, resources.getDefaultLanguage());
					if (table != null) {
						strings.put(localizationSources[i], table);
					}
				}
			}
		}
		next: for (int i = 0; i < names.length; ++i) {
			String entry = names[i];
			String source = defaultSource;
			// Splits at the first colon: "menu:ok" looks up key "ok" in source "menu". A name
			// without a colon uses defaultSource. Unresolved names stay as they are and are
			// logged.
			int dot = entry.indexOf(':');
			if (dot != -1) {
				source = entry.substring(0, dot);
				entry = entry.substring(dot + 1);
			}
			
			Hashtable resource = (Hashtable)strings.get(source);
			if (resource != null) {
				String str = (String)resource.get(entry);
				if (str != null) {
					names[i] = str;
					continue next;
				} else {
					Logger.logLine("Missing string @" + source + ":" + entry);
				}
			} else {
				Logger.logLine("Missing namespace " + source + ":" + entry);
			}
		}
	}

	private void clearStrings() {
		if (strings != null) {
			strings.clear();
			strings = null;
		}
	}

	/**
	 * The shared current theme, which getThemeFor falls back to when a module has none.
	 */
	public StyleSheet theme;

	/**
	 * In the foreground, looks up resources.themeName with its parsed version. In the background,
	 * uses the bgTheme property, and the theme may stay null. Only a foreground load pushes the
	 * skin to the Screen.
	 */
	private void applyTheme(boolean bg) throws IOException {
		if (theme == null) {
			if (!bg) {
				int[] version = null;
				if (resources.themeVersion != null) {
					version = MiscUtils.parseVersion(resources.themeVersion);
				}
				theme = resources.findTheme(resources.themeName, version);
			} else {
				String bgTheme = getProperty("bgTheme");
				if (bgTheme != null) {
					theme = resources.findTheme(bgTheme, null);
				}
			}
		}
		if (theme != null && !theme.isLoaded()) {
			theme.load();
			if (!bg) {
				Screen.getInstance().loadSkin(theme);
			}
		}
	}

	/**
	 * Does nothing without a current theme. Images are always unloaded. The theme is kept only
	 * when its name equals bgTheme; otherwise the bg theme is looked up and applied. When bgTheme
	 * is unset, the theme is released and nothing replaces it.
	 */
	private void reloadTheme() {
		if (theme != null) {
			theme.unloadImages();
			String bgTheme = getProperty("bgTheme");
			if (bgTheme == null || !bgTheme.equals(theme.getName())) {
				releaseTheme();
			}
			if (bgTheme != null && theme == null) {
				theme = resources.findTheme(bgTheme, null);
				if (theme != null) {
					try {
						applyTheme(true);
					} catch (Exception e) {
						Logger.logError("cannot load bg theme " + bgTheme, e);
					}
				}
			}
		}
	}

	private void releaseTheme() {
		StyleSheet theme = this.theme;
		// The field is cleared before removeIfTemporary runs on the old theme.
		this.theme = null;
		if (theme != null) {
			theme.removeIfTemporary();
		}
	}

	public final StyleSheet getThemeFor(ModuleLoader module) {
		return (module != null && module.getTheme() != null) ? module.getTheme() : theme;
	}

	/**
	 * Takes a pooled interpreter or builds a new one; releaseInterpreter returns it to the pool.
	 */
	public final StackInterpreter obtainInterpreter() {
		synchronized (interpreterPool) {
			if (interpreterPool.size == 0) {
				// An empty pool builds a fresh dispatcher rather than waiting.
				return new NativeDispatcher(this, suite);
			}
			return (StackInterpreter)interpreterPool.removeAt(0);
		}
	}

	/**
	 * The object stack is always cleared. The interpreter is pooled only when the suite state is 4
	 * or more and the pool has fewer than 4; otherwise it is dropped.
	 */
	public final void releaseInterpreter(StackInterpreter interpreter) {
		interpreter.clearObjectStack();
		if (suite.state < 4) {
			return;
		}
		synchronized (interpreterPool) {
			if (interpreterPool.size < 4) {
				interpreterPool.add(interpreter);
			}
		}
	}

	public final void onShow() {
		suite.setState(6);
	}

	/**
	 * Waits for state 3, flushes queued unloads under the screen manager's lock, closes all RMS
	 * stores and logs memory.
	 */
	public final void onHide() {
		suite.setStateAndWait(3);
		synchronized (suite.getScreenManager()) {
			unloadPending();
		}
		RmsStore.closeAll();
		Logger.logMemory(true);
	}

	/**
	 * The user-agent name is answered by HttpRequest. Other names are looked up in the start
	 * module, then system properties, then the app's properties, and the first non-null value
	 * wins.
	 */
	public final String getProperty(String name) {
		String value = null;
		if (name.equalsIgnoreCase("s40cp.user-agent")) {
			value = HttpRequest.getUserAgent();
		} else {
			if (startModule != null) {
				value = startModule.getProperty(name);
			}
			if (value == null) {
				value = System.getProperty(name);
			}
			if (value == null) {
				value = suite.getClient().getAppProperty(name);
			}
		}
		return value;
	}

}
