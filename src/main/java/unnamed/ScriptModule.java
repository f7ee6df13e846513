/*
 * Holds one loaded script module: its constant pools, code bytes, per-type static slots, function
 * table and a table mapping code ranges to source lines. read parses these from a DataReader,
 * checks a magic number and version, and registers the module by name in a registry shared by all
 * modules; dispose removes it and drops its data. resolveFunction follows a function entry named
 * "module.function" into another module, asking the module manager to load that module when the
 * registry lacks it. newFrame turns a program counter into a Frame carrying the matching source
 * line and name.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class ScriptModule {
    public int[] intConstants;
    public long[] longConstants;
    public float[] floatConstants;
    public String[] stringConstants;
    public byte[] code;
    public int[] intStatics;
    public long[] longStatics;
    public float[] floatStatics;
    public Object[] objectStatics;
    public Object loader;
    public String[] strings;
    public String[] stringSources;
    public QueuedTask errorHandler;
    private boolean initialized;
    /**
     * Static registry of modules keyed by name, filled only by a successful read; resolveFunction
     * looks modules up here and dispose removes them.
     */
    private static Hashtable modules = new Hashtable();
    // line table
    private short[] lineTable;
    private String name;
    /**
     * Function table built by read, indexed by resolveFunction and searched by name in
     * findFunction.
     */
    private QueuedTask[] functions;


    /**
     * Removing the registry entry first means resolveFunction in other modules can no longer reach
     * this module while its fields are being cleared.
     */
    public final void dispose() {
        modules.remove(name);

        // free frames
        QueuedTask[] functions = this.functions;
        this.functions = null;
        if (functions != null) {
            for (int i = 0; i < functions.length; i++) {
                functions[i].clearFields();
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
        intStatics = null;
        longStatics = null;
        // Slots are nulled one by one, so the array holds no references even if something else
        // still holds the array itself.
        if (objectStatics != null) {
            for (int i = 0; i < objectStatics.length; i++) {
                objectStatics[i] = null;
            }
        }

        objectStatics = null;

        floatStatics = null;

        loader = null;
        strings = null;
        stringSources = null;
    }


    /**
     * Returns the previous initialized state and marks the module initialized, so only the first
     * call sees false.
     */
    public final boolean testAndSetInitialized() {
        try {
            return initialized;
        } finally {
            initialized = true;
        }
    }


    public final Frame newFrame(String message, int pc, int nativeNumber) {
        short[] lt = lineTable;
        short line = -1;
        String name = this.name;
        if (lt != null) {
            // Stopping two short of the end keeps lt[i + 2] in bounds, so the last pair only
            // supplies the end of the range before it and is never matched itself.
            int end = lt.length - 2;
            for (int i = 0; i < end; i += 2) {
                short from = lt[i];
                short to = lt[i + 2];
                if (from == -1) {
                    name = stringConstants[lt[i + 1]];
                } else if (from <= pc && pc < to) {
                    line = lt[i + 1];
                    break;
                }
            }
        }
        return new Frame(message, name, pc, line, nativeNumber, this.errorHandler);
    }


    public final QueuedTask findFunction(String name) {
        QueuedTask[] functions = this.functions;
        for (int i = 0; i < functions.length; i++) {
            if (functions[i].name.equals(name)) {
                return functions[i];
            }
        }
        return null;
    }


    /**
     * A cached target is reused only while it still has a module. Otherwise a dotted name splits
     * at its last dot, so "a.b.f" looks for function "f" in module "a.b". A null or undotted name
     * returns the entry unchanged.
     */
    public final QueuedTask resolveFunction(int index) {
        QueuedTask entry = functions[index];
        if (entry.target != null && entry.target.module != null) {
            return entry.target;
        }
        String name = entry.name;
        if (name != null) {
            int dot = name.lastIndexOf('.');
            if (dot != -1) {
                String moduleName = name.substring(0, dot);
                // try to load module, if it's not loaded
                ScriptModule module = (ScriptModule) modules.get(moduleName);
                if (module == null) {
                    // try to load the module
                    Logger.logMessage("Loading module " + moduleName);
                    // The registry is checked again after ensureModule; if the name is still
                    // missing, the call throws below.
                    ModuleManager storage = Suite.instance.getModuleManager();
                    storage.ensureModule(moduleName);
                    module = (ScriptModule) modules.get(moduleName);
                }
                if (module == null) {
                    throw new RuntimeException("Module " + moduleName + " is not loaded");
                }
                String functionName = name.substring(dot + 1);
                QueuedTask task = module.findFunction(functionName);
                // The link is stored before the null check, so a missing function leaves target
                // as null.
                entry.target = task;
                entry = task;
                if (task == null) {
                    throw new RuntimeException("Function '" +
                            functionName +
                            "' does not exist in module "
                            + moduleName);
                }
            }
        }
        return entry;
    }


    /**
     * The stream order is a magic short, a version byte, four byte-sized static slot counts and
     * then, only for version 3 or later, the int, long, float and string pools, each with a short
     * count. These are followed by the functions, the code bytes, the string array, the line table
     * and, above version 3, one extra boolean.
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
        module.intStatics = new int[reader.readUnsignedByte()];
        module.longStatics = new long[reader.readUnsignedByte()];
        module.floatStatics = new float[reader.readUnsignedByte()];
        module.objectStatics = new Object[reader.readUnsignedByte()];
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

            QueuedTask[] functions = new QueuedTask[reader.readUnsignedShort()];
            for (i = 0, count = functions.length; i < count; i++) {
                // Java evaluates arguments left to right, so the name, the short and the byte are
                // read in stream order.
                functions[i] = new QueuedTask(module, reader.readUTF(),
                        reader.readUnsignedShort(), reader.readUnsignedByte());
            }
            module.functions = functions;
            // load code
            module.code = new byte[reader.readUnsignedShort()];
            if (Logger.logEnabled) {
                Logger.logInfo("code " + module.name + " size " + module.code.length);
            }
            reader.readFully(module.code);
            // load strings
            if (version > 1) {
                // Inside the version 3 branch this condition always holds.
                module.strings = MiscUtils.readStringArray(reader, false);
            }
            // read line table
            short[] lineTable = new short[reader.readUnsignedShort()];
            for (i = 0, count = lineTable.length; i < count; i++) {
                lineTable[i] = reader.readShort();
            }
            module.lineTable = lineTable;
            // skip a flag present in later versions
            if (version > 3) {
                reader.readBoolean();
            }
            // Registration happens only after the whole stream is read, so a failed read leaves no
            // entry; an existing module with the same name is replaced.
            modules.put(moduleName, module);
            return module;
        }
        // Versions below 3 end here after the static arrays are allocated, and nothing is
        // registered.
        throw new IOException("invalid cpool");

    }


}
