package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds a script module in the format ScriptModule.read reads: an
 * assembler for its bytecode, plus its folder (module.properties, keys.map, the .hx) as files or
 * as a ZIP for ResourceManager.installModule. main() writes the shipped start module.
 */
public final class ModuleBuilder {

    final String name;
    String version = "1.0";
    int objectGlobals;
    String[] localNames = {};
    String[] globalNames = {};
    /** Further lines of module.properties. */
    String properties = "";
    /** Further files of the module folder or ZIP, by path. */
    final Map<String, byte[]> files = new LinkedHashMap<>();

    private final List<String> strings = new ArrayList<>();
    private final List<Object[]> functions = new ArrayList<>();
    private final List<Short> lines = new ArrayList<>();
    private byte[] code = new byte[0];

    public ModuleBuilder(String name) {
        this.name = name;
    }

    /** Starts a function; its frame holds the arguments and four locals. */
    public ModuleBuilder fn(String signature, int args) {
        // Records the signature, the function's start pc and its argument count; hx() writes them
        // in this order.
        functions.add(new Object[] {signature, pc(), args});
        return op(-94, args, 4, 16);
    }

    /** Adds a function entry with no code of its own, such as "module.signature"; returns its index. */
    public int ref(String signature) {
        // Start pc 0 and no arguments: such an entry has no code.
        functions.add(new Object[] {signature, 0, 0});
        return functions.size() - 1;
    }

    /** Index of a function already added. */
    public int index(String signature) {
        for (int i = 0; i < functions.size(); i++) {
            if (functions.get(i)[0].equals(signature)) {
                return i;
            }
        }
        throw new IllegalArgumentException(signature);
    }

    public ModuleBuilder op(int... bytes) {
        byte[] c = new byte[code.length + bytes.length];
        System.arraycopy(code, 0, c, 0, code.length);
        for (int i = 0; i < bytes.length; i++) {
            // Each int keeps only its low 8 bits, so -94 becomes byte 0xA2 and 256 becomes 0.
            c[code.length + i] = (byte) bytes[i];
        }
        code = c;
        return this;
    }

    /** Pushes a string constant. */
    public ModuleBuilder str(String s) {
        int i = strings.indexOf(s);
        if (i == -1) {
            i = strings.size();
            strings.add(s);
        }
        // Equal strings share one pool entry; the index is written high byte first, e.g. 300 as 1,
        // 44.
        return op(24, i >> 8, i);
    }

    /** Pushes a small int. */
    public ModuleBuilder num(int v) {
        // Only the low byte of v is emitted.
        return op(25, v);
    }

    /** Calls a native by its number. */
    public ModuleBuilder nat(int n) {
        // Three ranges by size: 0 to 255 as -96 n, 256 to 511 as -95 n-256, the rest as -61 n-512;
        // e.g. 307 becomes -95, 51.
        return n < 256 ? op(-96, n) : n < 512 ? op(-95, n - 256) : op(-61, n - 512);
    }

    /** The code from here on is reported as the given source line. */
    public ModuleBuilder line(int line) {
        // Each call appends a (pc, line) pair; a range runs until the next pair's pc.
        lines.add((short) pc());
        lines.add((short) line);
        return this;
    }

    public int pc() {
        return code.length;
    }

    /** A conditional jump (_IFFALSE) to be patched with {@link #here(int)}. */
    public int ifFalse() {
        op(-107, 0, 0);
        // Returns the position of the two operand bytes, not of the opcode.
        return pc() - 2;
    }

    public ModuleBuilder here(int jump) {
        // Writes the distance from the operand to the current pc into the operand's first byte and
        // leaves the second 0; e.g. operand at 10 and pc 25 gives 15. Only the low 8 bits of the
        // distance are kept.
        code[jump] = (byte) (pc() - jump);
        return this;
    }

    public byte[] hx() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0xE8EC);
        out.writeByte(3);
        // objectGlobals fills the last of four bytes; only its low 8 bits are kept.
        out.write(new byte[] {0, 0, 0, (byte) objectGlobals});
        out.writeShort(0); // ints
        out.writeShort(0); // longs
        out.writeShort(0); // floats
        writeArray(out, strings.toArray(new String[0]));
        out.writeShort(functions.size());
        for (Object[] f : functions) {
            out.writeUTF((String) f[0]);
            // Start pc and code length are written as shorts, so code past 65535 bytes does not
            // fit.
            out.writeShort((Integer) f[1]);
            out.writeByte((Integer) f[2]);
        }
        out.writeShort(code.length);
        out.write(code);
        writeArray(out, new String[0]);
        // a closing pair ends the last range
        List<Short> lt = new ArrayList<>(lines);
        lt.add((short) pc());
        lt.add((short) 0);
        out.writeShort(lt.size());
        for (short s : lt) {
            out.writeShort(s);
        }
        return bytes.toByteArray();
    }

    /** The module folder: module.properties, keys.map, the script and the further files. */
    public Map<String, byte[]> folder() throws IOException {
        Map<String, byte[]> r = new LinkedHashMap<>();
        r.put("module.properties", ("Module-Name: " + name + "\nModule-Version: " + version + "\n" + properties).getBytes("UTF-8"));
        ByteArrayOutputStream keys = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(keys);
        writeArray(out, localNames);
        writeArray(out, globalNames);
        r.put("keys.map", keys.toByteArray());
        r.put(name + ".hx", hx());
        // Further files go in last, so one with the path of a generated file replaces it.
        r.putAll(files);
        return r;
    }

    public byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the central directory, so the bytes are read only
        // after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : folder().entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public void writeTo(File dir) throws IOException {
        for (Map.Entry<String, byte[]> e : folder().entrySet()) {
            File f = new File(dir, e.getKey());
            // Creates the folders that paths with subfolders need.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), e.getValue());
        }
    }

    static void writeArray(DataOutputStream out, String[] a) throws IOException {
        out.writeShort(a.length);
        for (String s : a) {
            out.writeUTF(s);
        }
    }

    /**
     * The shipped start module: start() opens a form with a label; the right soft key is Exit,
     * and choosing it ends the program (native 307 with no URL). In the background it keeps the
     * shipped theme.
     */
    static ModuleBuilder startModule() {
        ModuleBuilder b = new ModuleBuilder("app");
        b.properties = "bgTheme: theme\n";
        b.fn("void start()", 0)
                .str("label").nat(134) // style
                .str("Hello!").nat(177) // label
                .nat(188) // form
                .nat(135) // show it
                .op(-93);
        b.fn("MenuItem getSoftKey(Shell, Component, int)", 3).op(99, 2).op(14, 123);
        // ifFalse jumps past the Exit item to here(other) when the check fails.
        int other = b.ifFalse();
        b.num(1).str("Exit").nat(187).op(-89);
        b.here(other).op(22, -89);
        b.fn("boolean actionPerformed(Shell, Component, int)", 3).op(99, 2).op(13, 123);
        other = b.ifFalse();
        b.op(22).nat(307).op(13, -92);
        b.here(other).op(12, -92);
        return b;
    }

    /**
     * Writes the shipped start module into the given resources folder, and the theme's style.sx
     * (format 3): a white background for the desktop, the form, the scroll bar edges and the soft
     * keys; the menu, a submenu, the message bubble and windows also get a grey border, and a window
     * takes 90% of the screen's width. A progress window's bar is 6 px high, its filled part blue
     * on grey.
     */
    public static void main(String[] args) throws IOException {
        // args[0] is the resources folder; the module goes to m/app under it.
        startModule().writeTo(new File(args[0], "m/app"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[] styles = {"s40cp.desktop", "s40cp.form.shell", "s40cp.scrollbar", "s40cp.menubar.left",
                "s40cp.menubar.middle", "s40cp.menubar.right", "s40cp.menu", "s40cp.submenu", "s40cp.bubble",
                "s40cp.window"};
        out.writeByte(3);
        // Ten styles from the loop plus the progress style written after it: 11.
        out.writeShort(styles.length + 1);
        for (int i = 0; i < styles.length; i++) {
            // The last four styles, from s40cp.menu on, are framed; only s40cp.window, index 9,
            // sets a width.
            boolean framed = i >= 6, window = i == 9;
            out.writeUTF(styles[i]);
            out.writeShort(0x80 | (framed ? 0x40 : 0) | (window ? 0x1 : 0)); // background, border, width
            // Fields are written in width, border, background order.
            if (window) {
                out.write(new byte[] {0, -90}); // a width of -90: 90% of the screen's
            }
            if (framed) {
                out.writeByte(1); // a plain border
                out.writeInt(0x808080);
                out.write(new byte[] {0, 1, 1, 1, 1}); // 1 px on each side
            }
            out.writeByte(1); // a plain colour
            out.writeInt(0xFFFFFF);
            out.writeShort(0); // no fonts, colours or images
        }
        out.writeUTF("s40cp.window.progress");
        out.writeShort(0); // no background or border
        out.writeShort(0x1000 | 0x20 | 0x10); // normal and focused colours, speed
        out.writeInt(0xC0C0C0); // the bar's rest
        out.writeInt(0x3060C0); // its filled part
        out.write(new byte[] {0, 0, 0, 0, 6}); // a plain int: the bar's height
        // Files.write does not create folders, so t/theme must already exist under args[0].
        Files.write(new File(args[0], "t/theme/style.sx").toPath(), bytes.toByteArray());
    }
}
