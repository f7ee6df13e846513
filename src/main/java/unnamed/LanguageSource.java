package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * One localization namespace: a key table and, per language, the strings in the order of the
 * keys. The key table and each language live either in the JAR under "/l/<name>/" (files "keys"
 * and "<lang>") or in a record store of their own (entries "keys" and "<lang>"); each file is a
 * u2-counted array of UTF strings. A localization stream ("l" in a module ZIP) is a header, then
 * per namespace its name, version, key table and a u2 count of language blocks (UTF language and
 * its string array).
 */
public final class LanguageSource {

    /** Header of a localization stream. */
    private static final int MAGIC = 0xE8ED;

    private String name;
    private int[] version;
    /** Where the key table lives: 0 none, DataSource.RESOURCE or DataSource.RECORDSTORE. */
    private int dsType = 0;
    /** Record store of this namespace, null until something is written there. */
    private String dsLoc;
    /** Language codes and, at the same index, the type of source that holds them. */
    private RingList languages = new RingList();
    /**
     * Kept at the same index as languages; each entry is an Integer source type.
     */
    private RingList languageTypes = new RingList();
    /**
     * Opened on demand by openStore, which reopens it once closed.
     */
    private RmsStore store;

    public LanguageSource(String name, int[] version) {
        this.name = name;
        this.version = version;
    }

    /**
     * Rebuilds a namespace from its saved entry. With checkBundle, the parts kept in JAR
     * resources are left out, since the index of the new JAR adds them again.
     */
    public static LanguageSource fromConfig(Value v, boolean checkBundle) {
        LanguageSource l = new LanguageSource(v.getByKey("name").toString(),
                MiscUtils.parseVersion(v.getByKey("version").toString()));
        Value loc = v.getByKey("dsLoc");
        // A null or an empty dsLoc both mean there is no record store yet.
        l.dsLoc = loc.isNull() || loc.toString().length() == 0 ? null : loc.toString();
        int type = v.getByKey("dsType").asInt();
        // The type stays 0 here, so hasKeys is false until the new JAR index sets it.
        if (!(checkBundle && type == DataSource.RESOURCE)) {
            l.dsType = type;
        }
        Value langs = v.getByKey("langs");
        for (int i = 0; i < langs.size(); i++) {
            Value e = langs.getAt(i);
            int t = e.getByKey("dsType").asInt();
            if (!(checkBundle && t == DataSource.RESOURCE)) {
                // addEntry folds repeated languages into one entry; the last type wins.
                l.addEntry(e.getByKey("lang").toString(), t);
            }
        }
        return l;
    }

    public final Value toConfig() {
        Value v = Value.newArray();
        v.addPair("name", name);
        v.addPair("version", getVersionString());
        // Keys and layout match what fromConfig reads.
        v.append(Value.pairWith("dsType", Value.fromInt(dsType)));
        v.append(Value.pairWith("dsLoc", Value.fromString(dsLoc)));
        Value langs = Value.newArray();
        for (int i = 0; i < languages.size; i++) {
            Value e = Value.newArray();
            e.addPair("lang", (String) languages.get(i));
            e.append(Value.pairWith("dsType",
                    Value.fromInt(((Integer) languageTypes.get(i)).intValue())));
            langs.append(e);
        }
        v.append(Value.pairWith("langs", langs));
        return v;
    }

    /**
     * Checks the header of a localization stream and returns the reader positioned after it.
     */
    public static DataReader checkHeader(DataReader dis) throws IOException {
        // The magic is a u2, checked before anything else is read.
        if (dis.readUnsignedShort() != MAGIC) {
            throw new IOException("Not a localization stream");
        }
        return dis;
    }

    public static int[] readVersion(DataReader dis) throws IOException {
        return MiscUtils.parseVersion(dis.readUTF());
    }

    public final void setDsType(int type) {
        dsType = type;
    }

    /**
     * Adds a language, or changes where an already listed one is kept.
     */
    public final void addEntry(String lang, int type) {
        // A new language keeps its first position; a known one changes only its type.
        int i = indexOfLanguage(lang);
        if (i == -1) {
            languages.add(lang);
            languageTypes.add(new Integer(type));
        } else {
            languageTypes.set(i, new Integer(type));
        }
    }

    public final boolean hasKeys() {
        return dsType != 0;
    }

    public final String[] getLanguages() {
        String[] r = new String[languages.size];
        for (int i = 0; i < r.length; i++) {
            r[i] = (String) languages.get(i);
        }
        return r;
    }

    public final String getName() {
        return name;
    }

    public final int[] getVersion() {
        return version;
    }

    public final String getVersionString() {
        return MiscUtils.versionToString(version);
    }

    /**
     * Reads the key table from a localization stream into the record store.
     */
    public final void readKeys(DataReader dis) throws IOException {
        // The keys now come from the record store, even if JAR resources held them before.
        openStore().store("keys", readArray(dis));
        dsType = DataSource.RECORDSTORE;
    }

    /**
     * Reads one language block from a localization stream into the record store.
     */
    public final void readLanguage(DataReader dis) throws IOException {
        String lang = dis.readUTF();
        // The record entry is named by the language code, the same name open() looks it up by.
        openStore().store(lang, readArray(dis));
        addEntry(lang, DataSource.RECORDSTORE);
    }

    /**
     * Returns the strings by key for the language, else for its first two letters, else for the
     * default language; null when none of them is there or the key table is missing.
     */
    public final Hashtable loadStrings(String lang, String defaultLang) {
        int i = indexOfLanguage(lang);
        // "pt_BR" falls back to "pt"; a null or two-letter code goes straight to the default.
        if (i == -1 && lang != null && lang.length() > 2) {
            i = indexOfLanguage(lang.substring(0, 2));
        }
        if (i == -1) {
            i = indexOfLanguage(defaultLang);
        }
        // Without a key table no strings load, even when the language is listed.
        if (i == -1 || dsType == 0) {
            return null;
        }
        String[] keys = MiscUtils.readStringArray(open(dsType).openStream("keys"), true);
        String[] values = MiscUtils.readStringArray(
                open(((Integer) languageTypes.get(i)).intValue()).openStream((String) languages.get(i)), true);
        if (keys == null || values == null) {
            return null;
        }
        Hashtable strings = new Hashtable();
        // Keys beyond the shorter array are left out.
        for (int k = 0; k < keys.length && k < values.length; k++) {
            strings.put(keys[k], values[k]);
        }
        return strings;
    }

    /**
     * Drops the record store of this namespace.
     */
    public final void delete() {
        // The handle is released before the store is deleted.
        close();
        if (dsLoc != null) {
            RmsStore.deleteStore(dsLoc);
        }
    }

    public final void close() {
        if (store != null) {
            store.close();
            store = null;
        }
    }

    private int indexOfLanguage(String lang) {
        for (int i = 0; i < languages.size; i++) {
            if (languages.get(i).equals(lang)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Any type other than RECORDSTORE reads JAR resources under "/l/<name>/".
     */
    private DataSource open(int type) {
        if (type == DataSource.RECORDSTORE) {
            return openStore();
        }
        return DataSource.create(DataSource.RESOURCE, "/l/" + name + "/");
    }

    private RmsStore openStore() {
        if (store == null || store.isClosed()) {
            // The first write creates a store with "@l_". Its location goes into dsLoc, so
            // toConfig saves it and a later run reopens the same store.
            store = dsLoc == null ? RmsStore.createStore("@l_") : RmsStore.open(dsLoc);
            dsLoc = store.getLocation();
        }
        return store;
    }

    /**
     * Copies one u2-counted string array from the stream.
     */
    private static byte[] readArray(DataReader dis) throws IOException {
        // Rewritten in the same layout, a u2 count and then each string by writeUTF, which is the
        // layout of the key and language files.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A count of 0 gives just the 2-byte count.
        int n = dis.readUnsignedShort();
        out.writeShort(n);
        for (int i = 0; i < n; i++) {
            out.writeUTF(dis.readUTF());
        }
        out.flush();
        return bytes.toByteArray();
    }
}
