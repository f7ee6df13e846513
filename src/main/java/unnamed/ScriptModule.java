package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class ScriptModule {
    public int[] intConstants;
    public long[] longConstants;
    public float[] floatConstants;
    public String[] stringConstants;
    public byte[] code;
    public int[] lineNumbers;
    public long[] longLocals;
    public float[] floatLocals;
    public Object[] objectConstants;
    public Object value;
    public String[] globalNames;
    public String[] localNames;
    public QueuedTask owner;
    private boolean loaded;
    private static Hashtable modules = new Hashtable();
    // line table
    private short[] lineTable;
    private String name;
    private QueuedTask[] functions;


    /**
     * Unregisters the module by name before clearing its fields; the function list is detached
     * first so the frames are cleared only once.
     */
    public final void dispose() {
        modules.remove(name);

        // free frames
        QueuedTask[] frames = functions;
        functions = null;
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                frames[i].clearFields();
            }
        }

        // free pc table
        lineTable = null;

        name = null;

        intConstants = null;
        longConstants = null;
        floatConstants = null;
        stringConstants = null;
        code = null;
        lineNumbers = null;
        longLocals = null;
        if (objectConstants != null) {
            for (int i = 0; i < objectConstants.length; i++) {
                objectConstants[i] = null;
            }
        }

        objectConstants = null;

        floatLocals = null;

        value = null;
        globalNames = null;
        localNames = null;
    }


    /**
     * Returns the previous loaded state and marks the module loaded, so only the first call sees
     * false.
     */
    public final boolean testAndSetLoaded() {
        try {
            return loaded;
        } finally {
            loaded = true;
        }
    }


    /**
     * The line table holds pairs of start pc and value; a pair starting with -1 switches the
     * reported name to a string constant. A pc falls in a pair when it is at or above its start
     * and below the next pair's start, e.g. pairs at 0 and 20 give pc 5 the first pair's line.
     * Without a match the line stays -1.
     */
    public final Frame newFrame(String lname, int pc, int spc) {
        short[] lt = lineTable;
        short ln = -1;
        String name = this.name;
        if (lt != null) {
            int end = lt.length - 2;
            for (int i = 0; i < end; i += 2) {
                int start = i;
                short s1 = lt[start];
                short s2 = lt[start + 2];
                if (s1 == -1) {
                    name = stringConstants[lt[start + 1]];
                } else if (s1 <= pc && pc < s2) {
                    ln = lt[start + 1];
                    break;
                }
            }
        }
        return new Frame(lname, name, pc, ln, spc, this.owner);
    }


    /**
     * Compares by exact name and returns the first match, or null; this throws if called after
     * dispose.
     */
    public final QueuedTask findFunction(String name) {
        QueuedTask[] functions = this.functions;
        for (int i = 0; i < functions.length; i++) {
            if (functions[i].url.equals(name)) {
                return functions[i];
            }
        }
        return null;
    }


    /**
     * A cached target is reused only while its module is still set, since dispose clears it. A
     * dotted name such as "a.b" loads module "a" on demand and looks up function "b"; names
     * without a dot return the entry itself.
     */
    public final QueuedTask resolveFunction(int index) {
        QueuedTask self = functions[index];
        if (self.next != null && self.next.module != null) {
            return self.next;
        }
        String info = self.url;
        if (info != null) {
            int dotPoint = info.lastIndexOf('.');
            if (dotPoint != -1) {
                String moduleName = info.substring(0, dotPoint);
                // try to load module, if it's not loaded
                ScriptModule module = (ScriptModule) modules.get(moduleName);
                if (module == null) {
                    // try to load the module
                    Logger.logMessage("Loading module " + moduleName);
                    ModuleManager storage = Suite.instance.getStorage();
                    storage.ensureModule(moduleName);
                    module = (ScriptModule) modules.get(moduleName);
                }
                if (module == null) {
                    throw new RuntimeException("Module " + moduleName + " is not loaded");
                }
                String functionName = info.substring(dotPoint + 1);
                QueuedTask task = module.findFunction(functionName);
                // The link is stored before the null check, so a missing function leaves next as
                // null.
                self.next = task;
                self = task;
                if (task == null) {
                    throw new RuntimeException("Function '" +
                            functionName +
                            "' does not exist in module "
                            + moduleName);
                }
            }
        }
        return self;
    }


    /**
     * The module is registered only after the whole stream is read, so a failed read leaves
     * nothing under this name. Versions below 3 are rejected after the header.
     */
    public static ScriptModule read(String moduleName, DataReader reader) throws IOException {
        // check for magic number
        int magic = reader.readUnsignedShort();
        if (magic != 0xe8ec) {
            throw new IOException("Corrupted package");
        }
        ScriptModule module = new ScriptModule();
        module.name = moduleName;
        int version = reader.readUnsignedByte();
        // load arrays
        module.lineNumbers = new int[reader.readUnsignedByte()];
        module.longLocals = new long[reader.readUnsignedByte()];
        module.floatLocals = new float[reader.readUnsignedByte()];
        module.objectConstants = new Object[reader.readUnsignedByte()];
        if (version >= 3) {
            // load values
            int i;
            int count;

            int[] ints = new int[reader.readUnsignedShort()];
            for (i = 0, count = ints.length; i < count; i++) {
                ints[i] = reader.readInt();
            }
            long[] longs = new long[reader.readUnsignedShort()];
            for (i = 0, count = longs.length; i < count; i++) {
                longs[i] = reader.readLong();
            }
            float[] floats = new float[reader.readUnsignedShort()];
            for (i = 0, count = floats.length; i < count; i++) {
                floats[i] = reader.readFloat();
            }
            String[] strings = new String[reader.readUnsignedShort()];
            for (i = 0, count = strings.length; i < count; i++) {
                strings[i] = reader.readUTF();
            }
            module.intConstants = ints;
            module.longConstants = longs;
            module.floatConstants = floats;
            module.stringConstants = strings;

            QueuedTask[] frames = new QueuedTask[reader.readUnsignedShort()];
            for (i = 0, count = frames.length; i < count; i++) {
                frames[i] = new QueuedTask(module, reader.readUTF(),
                        reader.readUnsignedShort(), reader.readUnsignedByte());
            }
            module.functions = frames;
            // load code
            module.code = new byte[reader.readUnsignedShort()];
            if (Logger.logEnabled) {
                Logger.logInfo("code " + module.name + " size " + module.code.length);
            }
            reader.readFully(module.code);
            // load global names
            if (version > 1) {
                module.globalNames = MiscUtils.readStringArray(reader, false);
            }
            // read line table
            short[] lineTable = new short[reader.readUnsignedShort()];
            for (i = 0, count = lineTable.length; i < count; i++) {
                lineTable[i] = reader.readShort();
            }
            module.lineTable = lineTable;
            // skip a flag present in later versions
            if (version > 3) {
                // Read only to keep the stream position correct; its value is ignored.
                reader.readBoolean();
            }
            modules.put(moduleName, module);
            return module;
        }
        throw new IOException("invalid cpool");

    }


}
