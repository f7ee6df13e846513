/*
 * Keeps a persistent registry of installed modules, localizations and themes as JSON values in the
 * record store "@r_registry". The lifecycle hooks call reload, which rebuilds three in-memory
 * RingLists from that store. When the stored JAR version info differs from the current one, reload
 * wipes the other stores, drops resource-backed entries, re-registers bundled entries from
 * /index.json and saves everything back. Install, uninstall and delete methods change the lists
 * and rewrite the matching store key at once. The lookup methods read the lists directly, so they
 * need reload to have run and dispose not to have nulled them.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ResourceManager implements SuiteService {
    String themeVersion = null;
    private RmsStore store;
    private RingList modules;
    private RingList localizations;
    private String defaultLanguage;
    String themeName = "theme";
    private RingList themes;

    public final boolean supports(String permission) {
        return false;
    }

    public final void onCreate(Suite midlet) {
        reload();
    }

    public final void onStart(Suite midlet) {
        reload();
    }

    public final void onFinish(Suite midlet) {
        dispose();
    }

    public final void onUpdate(Suite midlet) {
        reload();
    }

    /**
     * Does nothing while the store is open, so repeated onStart or onUpdate calls do not re-read
     * the registry. The step order matters: stored entries are loaded first so that the bundle
     * pass can delete duplicates before it adds bundled ones.
     */
    private synchronized void reload() {
        if (store == null || store.isClosed()) {

            store = RmsStore.open("@r_registry");
            boolean checkBundle = false;

            {
                Value v = store.readJson("jar_check");
                // A missing "jar_check" value becomes the empty string, so a first run or a
                // cleared registry counts as a changed JAR.
                String jarCheck = v != null ? v.toString() : "";
                if (!jarCheck.equals(Logger.getVersionInfo())) {
                    checkBundle = true;
                    Logger.logMessage("JAR changed, reloading JAR cache");
                    RmsStore.deleteAllExcept(new String[]{"@"});
                }
            }

            {
                Value v = store.readJson("default_language");
                if (v != null) {
                    defaultLanguage = v.toString();
                }
            }


            {
                modules = new RingList();
                Value v = store.readJson("modules");
                if (v != null) {
                    for (int i = 0; i < v.size(); ++i) {
                        Value vm = v.getAt(i);
                        ModuleData m = new ModuleData();
                        m.name = vm.getByKey("name").toString();
                        m.version = MiscUtils.parseVersion(vm.getByKey("version").toString());
                        m.dsType = vm.getByKey("dsType").asInt();
                        m.dsLoc = vm.getByKey("dsLoc").toString();
                        // When the JAR changed, resource-backed modules are dropped here because
                        // loadModules re-adds them from the bundled index below.
                        if (checkBundle && m.dsType == DataSource.RESOURCE) {
                            continue;
                        }
                        modules.add(m);
                    }
                }
            }

            {
                localizations = new RingList();
                Value v = store.readJson("localizations");
                if (v != null) {
                    for (int i = 0; i < v.size(); ++i) {
                        LanguageSource l = LanguageSource.fromConfig(v.getAt(i), checkBundle);
                        // Entries that end up with neither keys nor languages are not registered.
                        if (l.hasKeys() || l.getLanguages().length > 0) {
                            localizations.add(l);
                        }
                    }
                }
            }

            {
                themes = new RingList();
                Value v = store.readJson("themes");
                if (v != null) {
                    for (int i = 0; i < v.size(); ++i) {
                        Value vt = v.getAt(i);
                        String name = vt.getByKey("name").toString();
                        String ver = vt.getByKey("version").toString();
                        int dsType = vt.getByKey("dsType").asInt();
                        // Resource-backed themes are skipped for the same reason as modules, and
                        // the bundled theme is re-added from the index.
                        if (checkBundle && dsType == DataSource.RESOURCE) {
                            continue;
                        }
                        DataSource ds = DataSource.create(dsType, vt.getByKey("dsLoc").toString());
                        StyleSheet t = new StyleSheet(name, ver, ds);
                        themes.add(t);
                    }
                }

            }

            if (checkBundle) {
                Value index = null;
                try {
                    // Any failure while reading or parsing the bundled index is logged, and index
                    // stays null. In that case the bundled entries are not re-added.
                    byte[] b = MiscUtils.readAll(this.getClass().getResourceAsStream("/index.json"), true);

                    if (b != null) {
                        String s = new String(b, "UTF-8");
                        index = Value.parseJson(s);
                    }
                } catch (Throwable t) {
                    Logger.logError("Could not read and parse MIDlet JAR index", t);
                }
                if (index != null) {

                    {
                        Value v = index.getByKey("lang");
                        String l = v != null ? v.toString() : null;
                        // A language code shorter than two characters leaves the stored default
                        // unchanged.
                        if (l != null && l.length() >= 2) {
                            defaultLanguage = l;
                        }
                    }

                    // loadModules and loadLocalizations expect the index to contain "modules" and
                    // "namespaces" arrays.
                    loadModules(index);
                    loadLocalizations(index);

                    {
                        Value th = index.getByKey("theme");
                        if (th != null && !th.isNull()) {
                            String theme = th.getByKey("name").toString();
                            String ver = th.getByKey("version").toString();
                            DataSource t = DataSource.create(DataSource.RESOURCE, "/t/" + theme + "/");
                            // drop an already registered copy before adding the bundled theme
                            deleteTheme(theme, ver);
                            StyleSheet ss = new StyleSheet(theme, ver, t);
                            themes.add(ss);
                        }
                    }
                }

                // These saves run even when the index could not be read, so the pruned lists
                // replace the stored ones.
                saveDefaultLanguage();
                saveModules();
                saveLocalizations();
                saveThemes();

                {
                    // store JAR info
                    String jarCheck = Logger.getVersionInfo();
                    // "jar_check" is written last. If anything earlier throws, the next reload
                    // sees a mismatch again and repeats the bundle pass.
                    store.store("jar_check", Value.fromString(jarCheck));
                }
            }
        }
    }

    /**
     * For each module named in the index, reads its descriptor from the resource path "/m/<name>/"
     * and closes that source. It then uninstalls any registered module matching the descriptor's
     * JSON before adding the bundled one. A descriptor that fails to load yields null and is
     * skipped.
     */
    private void loadModules(Value index) {
        Value mv = index.getByKey("modules");
        for (int i = 0; i < mv.size(); ++i) {
            Value v = mv.getAt(i);
            DataSource ds = DataSource.create(DataSource.RESOURCE, "/m/" + v.getByKey("name").toString() + "/");
            ModuleData dec = ModuleData.createFromDataSource(ds);
            ds.close();
            if (dec != null) {
                uninstallModule(dec.toJson());
                modules.add(dec);
            }
        }
    }


    /**
     * Each namespace becomes a RESOURCE-backed LanguageSource with one entry per element of its
     * "strings" array, keyed by that element's "lang" value.
     */
    private void loadLocalizations(Value index) {
        Value lv = index.getByKey("namespaces");
        for (int i = 0; i < lv.size(); ++i) {
            Value v = lv.getAt(i);
            String name = v.getByKey("name").toString();
            String ver = v.getByKey("version").toString();
            LanguageSource ls = new LanguageSource(name, MiscUtils.parseVersion(ver));
            ls.setDsType(DataSource.RESOURCE);
            Value lvv = v.getByKey("strings");
            for (int l = 0; l < lvv.size(); ++l) {
                ls.addEntry(lvv.getAt(l).getByKey("lang").toString(), DataSource.RESOURCE);
            }
            // Deletes an already registered localization with the same name and version before
            // the bundled one is added.
            deleteLocalization(name, ver);
            localizations.add(ls);
        }
    }

    /**
     * Each of these mutators rewrites the whole "modules" key from the current list, so the stored
     * registry always mirrors the list after the call.
     */
    private synchronized void saveModules() {
        Value json = getModulesJson();
        store.store("modules", json);
    }

    private synchronized void addModule(ModuleData md) {
        modules.add(md);
        Value json = getModulesJson();
        store.store("modules", json);
    }

    private synchronized void removeModule(ModuleData md) {
        modules.removeObject(md);
        Value json = getModulesJson();
        store.store("modules", json);
    }


    private synchronized void saveLocalizations() {
        Value json = getLocalizationsJson();
        store.store("localizations", json);
    }

    /**
     * Removes l from the list, deletes its data and saves the shortened list.
     */
    private synchronized void removeLocalization(LanguageSource l) {
        localizations.removeObject(l);
        l.delete();
        Value json = getLocalizationsJson();
        store.store("localizations", json);
    }

    /**
     * Closes every LanguageSource before dropping the lists. The store is nulled so that the next
     * reload reopens it and rebuilds from the stored registry. The themes list is left as it is.
     */
    private synchronized void dispose() {
        if (modules != null) {
            modules.clear();
            modules = null;
        }
        if (localizations != null) {
            for (int i = 0; i < localizations.size; i++) {
                LanguageSource ls = (LanguageSource) localizations.get(i);
                ls.close();
            }
            localizations.clear();
            localizations = null;
        }
        if (store != null) {
            store.close();
            store = null;
        }
    }

    public final Value getModulesJson() {
        Value json = Value.newArray();
        for (int i = 0; i < modules.size; ++i) {
            json.append(((ModuleData) modules.get(i)).toJson());
        }
        return json;
    }

    /**
     * A null name returns every module. Otherwise only modules whose name equals it exactly are
     * returned.
     */
    public final Value modulesToJson(String name) {
        Value json = Value.newArray();
        for (int i = 0; i < modules.size; ++i) {
            ModuleData md = (ModuleData) modules.get(i);
            if (name != null && !name.equals(md.name)) {
                continue;
            }
            json.append(md.toJson());
        }
        return json;
    }

    /**
     * Picks the highest version among matching modules, and a null name matches all. On an equal
     * version a RECORDSTORE module replaces the current pick. For example, with 1.2 RESOURCE
     * followed by 1.2 RECORDSTORE, the RECORDSTORE one is returned, and of two equal RECORDSTORE
     * copies the later wins.
     */
    public final ModuleData findModule(String name) {
        ModuleData max = null;
        for (int i = 0; i < modules.size; ++i) {
            ModuleData md = (ModuleData) modules.get(i);

            if (name != null && !name.equals(md.name)) {
                continue;
            }
            if (max == null) {
                max = md;
                continue;
            } else {
                int cv = md.compareVersion(max.version);
                if (cv > 0) {
                    max = md;
                } else if (cv == 0 && md.dsType == DataSource.RECORDSTORE) {
                    max = md;
                }
            }
        }
        return max;
    }


    private static ModuleData loadModuleFromZip(InputStream in) {
        ModuleData md = null;
        RmsStore ds = null;
        try {

            ds = RmsStore.createStore("@m_");
            ds.importZip(in);
            md = ModuleData.createFromDataSource(ds);
        } catch (Exception e) {
            Logger.logError("createModuleFromZip", e);
        } finally {
            if (ds != null) {
                ds.close();
                if (md == null) {
                    RmsStore.deleteStore(ds.getLocation());
                }
            } else {
                MiscUtils.closeQuietly(in);
            }
        }
        return md;

    }

    /**
     * After registering the module, installs localizations from its "l" entry, then a theme from
     * its "theme" entry. That theme is named and versioned after the module. Returns the module's
     * JSON, or null if the zip could not be loaded.
     */
    public final Value installModule(InputStream in) {
        ModuleData md = loadModuleFromZip(in);
        if (md != null) {
            addModule(md);
            DataReader l = md.getDataSource().openStream("l");
            // installLocalizations returns Value.NULL for a null reader, so a module without an
            // "l" entry still installs.
            installLocalizations(l);
            MiscUtils.closeQuietly(l);
            addThemeFromZip(md.name, md.getVersionString(), md.getDataSource().openStream("theme"));
            return md.toJson();
        }
        return null;

    }

    public final boolean uninstallModule(Value module) {
        boolean ok = false;
        if (module != null) {
            for (int i = 0; i < modules.size; ++i) {
                ModuleData md = (ModuleData) modules.get(i);
                if (md.name.equals(module.getByKey("name").toString())) {
                    int cv = md.compareVersion(MiscUtils.parseVersion(module.getByKey("version").toString()));
                    if (cv == 0 && !md.hasDataSource()) {
                        if ("true".equals(module.getByKey("rm").toString())) {
                            RmsStore.deleteStore("@d_" + module.getByKey("name").toString());
                        }
                        boolean removed;
                        if (!md.hasDataSource() && md.dsType == DataSource.RECORDSTORE) {
                            RmsStore.deleteStore(md.dsLoc);
                            removed = true;
                        } else {
                            removed = false;
                        }
                        if (removed) {
                            removeModule(md);
                            ok = true;
                        }
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Returns the highest version registered under exactly this name, or null. On equal versions
     * the earlier entry is kept.
     */
    final LanguageSource findLocalization(String name) {
        LanguageSource max = null;
        for (int i = 0; i < localizations.size; ++i) {
            LanguageSource l = (LanguageSource) localizations.get(i);
            if (l.getName().equals(name)) {
                if (max == null || MiscUtils.compareVersions(l.getVersion(), max.getVersion()) > 0) {
                    max = l;
                }
            }
        }
        return max;
    }

    public final Value getLocalizationsJson() {
        Value json = Value.newArray();
        for (int i = 0; i < localizations.size; ++i) {
            LanguageSource l = (LanguageSource) localizations.get(i);
            json.append(l.toConfig());
        }
        return json;
    }

    /**
     * Returns Value.NULL for a null reader and null when no localization could be read. Otherwise
     * it returns an array of summaries holding name, version string, whether keys exist, and the
     * language list.
     */
    public final Value installLocalizations(DataReader dis) {
        if (dis == null) {
            return Value.NULL;
        }
        RingList l = readLocalizations(dis);
        if (l != null && l.size != 0) {
            Value json = Value.newArray();
            for (int i = 0; i < l.size; ++i) {
                LanguageSource ls = (LanguageSource) l.get(i);
                Value nv = Value.newArray();
                nv.addPair("name", ls.getName());
                nv.addPair("version", ls.getVersionString());
                nv.append(Value.pairWith("keys", Value.fromBoolean(ls.hasKeys())));
                Value lv = Value.newArray();
                String[] ll = ls.getLanguages();
                if (ll != null) {
                    for (int le = 0; le < ll.length; le++) {
                        lv.append(Value.fromString(ll[le]));
                    }
                }
                nv.append(Value.pairWith("langs", lv));
                json.append(nv);
            }
            return json;
        } else {
            return null;
        }
    }

    /**
     * Reads localization blocks after the header until readLocalization reports end of input,
     * skipping ones already collected. An IOException is logged, and whatever was read so far is
     * still returned. The registry is saved whenever at least one block was read.
     */
    private RingList readLocalizations(DataReader dis) {
        RingList l = new RingList();
        try {
            DataReader ds = LanguageSource.checkHeader(dis);
            LanguageSource nl = null;
            while ((nl = readLocalization(ds)) != null) {
                if (!l.contains(nl)) {
                    l.add(nl);
                }
            }
        } catch (IOException e) {
            Logger.logError("readLocalization", e);
        }
        if (l.size > 0) {
            saveLocalizations();
        }
        return l;
    }

    /**
     * A block is the name, a version, a keys section, and a short count of language sections.
     * Reaching end of input before a name marks the end and returns null. A block whose name and
     * version match a registered entry is merged into that entry. Otherwise a new entry is created
     * and registered.
     */
    private LanguageSource readLocalization(DataReader dis) throws IOException {
        String name = null;
        try {
            name = dis.readUTF();
        } catch (EOFException e) {
            // end
            return null;
        }
        int[] ver = LanguageSource.readVersion(dis);
        LanguageSource l = null;
        for (int i = 0; i < localizations.size; ++i) {
            l = (LanguageSource) localizations.get(i);
            if (l.getName().equals(name)) {
                if (MiscUtils.compareVersions(l.getVersion(), ver) == 0) {
                    break;
                }
            }
            // l is reset after every non-matching element, so it is non-null after the loop only
            // when the break was taken.
            l = null;
        }
        if (l == null) {
            l = new LanguageSource(name, ver);
            localizations.add(l);
        }
        l.readKeys(dis);
        int toRead = dis.readShort();
        for (int i = 0; i < toRead; ++i) {
            l.readLanguage(dis);
        }
        return l;
    }


    /**
     * Only the first entry matching the name and parsed version is removed. Returns false when
     * none matches.
     */
    public final boolean deleteLocalization(String name, String version) {
        int[] ver = MiscUtils.parseVersion(version);
        for (int i = 0; i < localizations.size; ++i) {
            LanguageSource l = (LanguageSource) localizations.get(i);
            if (l.getName().equals(name)) {
                if (MiscUtils.compareVersions(l.getVersion(), ver) == 0) {
                    removeLocalization(l);
                    return true;
                }
            }
        }
        return false;
    }

    private void saveDefaultLanguage() {
        // Codes shorter than two characters are never written, the same rule reload and
        // setDefaultLanguage apply.
        if (defaultLanguage != null && defaultLanguage.length() >= 2) {
            store.store("default_language", Value.fromString(defaultLanguage));
        }
    }

    public final void setDefaultLanguage(String lang) {
        if (lang != null && lang.length() >= 2) {
            defaultLanguage = lang;
            saveDefaultLanguage();
        }
    }


    /**
     * Falls back to "en" when no default has been loaded or set.
     */
    public final String getDefaultLanguage() {
        if (defaultLanguage != null) {
            return defaultLanguage;
        }
        return "en";
    }


    /**
     * Writes the four fields per theme that reload reads back: name, version, dsType and dsLoc.
     */
    private synchronized void saveThemes() {
        Value json = Value.newArray();
        for (int i = 0; i < themes.size; ++i) {
            StyleSheet t = (StyleSheet) themes.get(i);
            Value nv = Value.newArray();
            nv.addPair("name", t.getName());
            nv.addPair("version", MiscUtils.versionToString(t.getVersion()));
            nv.append(Value.pairWith("dsType", Value.fromInt(t.getType())));
            nv.append(Value.pairWith("dsLoc", Value.fromString(t.getLocation())));
            json.append(nv);
        }
        store.store("themes", json);

    }

    private synchronized void addTheme(StyleSheet t) {
        themes.add(t);
        saveThemes();
    }

    private synchronized void removeThemeEntry(StyleSheet t) {
        themes.removeObject(t);
        saveThemes();
    }

    /**
     * A null name matches every theme. With a null version, the highest version wins, and a
     * RECORDSTORE theme replaces an equal-version pick. With a version given, only exact version
     * matches count, and a later RECORDSTORE match replaces an earlier pick. For example, asking
     * for 2.0 with 2.0 RESOURCE then 2.0 RECORDSTORE returns the RECORDSTORE one.
     */
    public final StyleSheet findTheme(String name, int[] version) {
        StyleSheet max = null;
        for (int i = 0; i < themes.size; ++i) {
            StyleSheet t = (StyleSheet) themes.get(i);
            if (name == null || name.equals(t.getName())) {
                if (version == null) {
                    if (max == null) {
                        max = t;
                    } else {
                        int c = MiscUtils.compareVersions(t.getVersion(), max.getVersion());
                        if (c > 0 || c == 0 && t.getType() == DataSource.RECORDSTORE) {
                            max = t;
                        }
                    }
                } else {
                    if (MiscUtils.compareVersions(version, t.getVersion()) == 0) {
                        if (max == null) {
                            max = t;
                        } else if (t.getType() == DataSource.RECORDSTORE) {
                            max = t;
                        }
                    }
                }
            }
        }
        return max;
    }

    /**
     * Lists only name and version, unlike the stored form which also holds the data source type
     * and location.
     */
    public final Value getThemesJson() {
        Value json = Value.newArray();
        for (int i = 0; i < themes.size; ++i) {
            StyleSheet t = (StyleSheet) themes.get(i);
            Value nv = Value.newArray();
            nv.addPair("name", t.getName());
            nv.addPair("version", MiscUtils.versionToString(t.getVersion()));
            json.append(nv);
        }
        return json;
    }

    public final Value addThemeFromZip(String name, String version, InputStream zip) {
        if (zip == null) {
            return null;
        }
        if (findTheme(name, MiscUtils.parseVersion(version)) != null) {
            Logger.logError("addThemeFromZip: Duplicate theme ignored");
            MiscUtils.closeQuietly(zip);
            return null;
        }
        try {
            RmsStore s = RmsStore.createStore("@t_");
            s.importZip(zip);
            StyleSheet t = new StyleSheet(name, version, s);
            addTheme(t);
            Value nv = Value.newArray();
            nv.addPair("name", t.getName());
            nv.addPair("version", MiscUtils.versionToString(t.getVersion()));
            return nv;
        } catch (Exception e) {
            Logger.logError("addThemeFromZip", e);
            return null;
        }
    }

    /**
     * Null arguments return false. The theme that the module manager currently uses is never
     * deleted. For others, the entry is removed and saved first, then its images are unloaded and
     * removeIfTemporary is called.
     */
    public final boolean deleteTheme(String name, String version) {
        if (name == null || version == null) {
            return false;
		}

		StyleSheet style = findTheme(name, MiscUtils.parseVersion(version));
		if (style != null && style != Suite.instance.getModuleManager().theme) {
	    	removeThemeEntry(style);
	    	style.unloadImages();
	    	style.removeIfTemporary();
	    	return true;
		}
		
		return false;
	}

    /**
     * A version that parses to an empty array selects the module that findModule prefers.
     * Otherwise only an exact name and version match is used. The properties become name and value
     * pairs. An empty array is returned when no module or no readable "module.properties" is
     * found.
     */
    public final Value getModuleProperties(String name, String version) {
        ModuleData md = null;
        int[] ver = MiscUtils.parseVersion(version);
        if (ver.length != 0) {
            for (int i = 0; i < modules.size; ++i) {
                ModuleData m = (ModuleData) modules.get(i);
                if (m.name.equals(name) && m.compareVersion(ver) == 0) {
                    md = m;
                    break;
                }
            }
        } else {
            md = findModule(name);
        }
        Hashtable p;
        if (md != null && (p = MiscUtils.readProperties(md.getDataSource().openStream("module.properties"), true)) != null) {
            RingList h = new RingList(p.size());
            for (Enumeration e = p.keys(); e.hasMoreElements(); ) {
                String k = (String) e.nextElement();
                h.add(Value.pairWithString(k, (String) p.get(k)));
            }
            return Value.fromTable(h);
        }
        return Value.newArray();
    }

    /**
     * Only records the requested theme name and version in fields. No lookup or loading happens
     * here.
     */
    public final void setTheme(String theme, String version) {
        this.themeName = theme;
        this.themeVersion = version;
    }

    /**
     * Does nothing when the themes list has not been loaded.
     */
    public final void removeCallbacks(ScriptModule module) {
        if (themes != null) {
            for (int i = 0; i < themes.size; i++) {
                StyleSheet sheet = (StyleSheet) themes.get(i);
                sheet.removeCallbacks(module);
            }
        }
    }

}
