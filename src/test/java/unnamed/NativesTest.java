/*
 * Checks the engine's natives by building small script modules, installing them and reading back
 * what they return. In each step the script pushes its inputs and calls a native. A primitive
 * result is converted to an object, and native 192 adds it to the list. run appends the return,
 * installs and loads the module, and fires one event. list then copies the returned RingList so
 * results can be compared as strings, arrays or nested lists. The engine is booted once for the
 * class, and each test uses its own module name.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StartTest.await;
import static unnamed.StartTest.boot;
import static unnamed.StartTest.module;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The engine-side natives a script uses, by group. Each test installs a module whose
 * handleEvent pushes a RingList (native 112), adds each result to it (native 192, which leaves
 * the list on the stack) and returns it.
 */
public class NativesTest {

    // opcodes used below
    static final int POP = 1, ITOO = 41, LTOO = 42, FTOO = 39, BTOO = 40, ITOL = 31, ITOF = 32;
    /**
     * LOAD and STORE take a local slot. Slots 0 and 1 hold handleEvent's two arguments, and the
     * tests use 2 and 3, within the four locals fn gives each frame.
     */
    static final int LOAD = 102, STORE = 106, ORET = -89, FUNC = -82, NULL = 22, ADD = 192;

    /**
     * Booted once for the whole class; every test installs its module into this one run.
     */
    @BeforeClass
    public static void bootApp() throws Exception {
        StartTest.save();
        boot("Helium-Start-Module", "app");
        await(() -> module("app") != null);
    }

    /**
     * Stops the shared run before restoring what StartTest.save kept.
     */
    @AfterClass
    public static void restore() throws Exception {
        StartTest.stop();
        StartTest.restore();
    }

    /** A module whose handleEvent(String, Object) starts with an empty list on the stack. */
    static ModuleBuilder script(String name) {
        // fn opens the frame, and native 112 pushes the RingList that every later ADD appends to
        // and leaves on the stack.
        return new ModuleBuilder(name).fn("Object handleEvent(String, Object)", 2).nat(112);
    }

    /** Pushes an int too big for a byte. */
    static ModuleBuilder num16(ModuleBuilder b, int v) {
        // num stores only the low byte of its value. Larger values such as 255, 200 or 2023 use
        // opcode 26 with two bytes, high first, so 2023 becomes 0x07 0xE7.
        return b.op(26, v >> 8, v);
    }

    /** Installs the module, sends it an event with the argument and returns the list it returns. */
    static List<Object> run(ModuleBuilder b, Object arg) throws Exception {
        // The list is still on the stack after the last ADD, so the ORET added here returns it.
        b.op(ORET);
        ModuleTest.install(b);
        ModuleManager mm = Suite.instance.getModuleManager();
        assertTrue(mm.ensureModule(b.name));
        // The event argument reaches the script as local 1.
        return list((RingList) mm.sendEvent(b.name, "run", arg));
    }

    /**
     * Copies the first size entries through get, keeping the list's own order.
     */
    static List<Object> list(RingList l) {
        List<Object> r = new ArrayList<>();
        for (int i = 0; i < l.size; i++) {
            r.add(l.get(i));
        }
        return r;
    }

    @Test
    public void stringsAndStringBuffer() throws Exception {
        ModuleBuilder b = script("nstr");
        // STORE leaves the value on the stack, so the trimmed string is both saved in local 2 and
        // added. Elsewhere a POP follows STORE when only the local is wanted.
        b.str("  Hello World ").nat(46).op(STORE, 2).nat(ADD); // trim
        b.op(LOAD, 2).nat(45).nat(ADD); // upper
        b.op(LOAD, 2).nat(44).nat(ADD); // lower
        b.op(LOAD, 2).num(6).num(11).nat(43).nat(ADD); // substring
        // In "Hello World", the first "o" from index 5 is at 7, the last 'o' at or before 6 is at
        // 4, and 'o' from 5 is again at 7. charAt(4) is 'o', added as its code 111.
        b.op(LOAD, 2).str("o").num(5).nat(39).op(ITOO).nat(ADD); // indexOf(String, from)
        b.op(LOAD, 2).num('o').num(6).nat(40).op(ITOO).nat(ADD); // lastIndexOf(char, from)
        b.op(LOAD, 2).num('o').num(5).nat(189).op(ITOO).nat(ADD); // indexOf(char, from)
        b.op(LOAD, 2).num(4).nat(37).op(ITOO).nat(ADD); // charAt
        b.op(LOAD, 2).nat(41).op(ITOO).nat(ADD); // length
        b.op(LOAD, 2).str("World").nat(38).op(BTOO).nat(ADD); // endsWith
        b.op(LOAD, 2).str("world").nat(42).op(BTOO).nat(ADD); // startsWith
        b.op(LOAD, 2).str("hello WORLD").nat(2).op(BTOO).nat(ADD); // equalsIgnoreCase
        // compareIgnoreCase of "abc" and "ABD" is only checked to be negative.
        b.str("abc").str("ABD").nat(3).op(ITOO).nat(ADD); // compareIgnoreCase
        b.op(LOAD, 2).num('o').num('0').nat(191).nat(ADD); // replace
        // split keeps the empty field between the two commas, giving a nested list of four.
        b.str("a,b,,c").str(",").nat(338).nat(ADD); // split
        num16(b, 255).num(16).nat(31).nat(ADD); // Integer.toString(radix)
        b.str("-ff").num(16).nat(33).op(ITOO).nat(ADD); // parseInt(radix)
        b.str("zz").num(10).nat(33).op(ITOO).nat(ADD); // bad number gives 0
        // The values follow the template: "n", 42, 255, "ab" and -3. The 5 pushed last matches the
        // number of values before it.
        b.str("%s=%05d|%xd|%-3s|%+d%%").str("n").num(42);
        num16(b, 255).str("ab").num(-3).num(5).nat(35).nat(ADD); // format
        // The first step round-trips a non-ASCII character through UTF-8. "AB" as hex gives
        // "4142", and "4142" back gives "AB".
        b.str("\u00e4b").str("UTF-8").nat(7).str("UTF-8").nat(6).nat(ADD); // bytes and back
        b.str("AB").str("UTF-8").nat(7).nat(24).nat(ADD); // hex
        b.str("4142").nat(25).nat(320).nat(ADD); // from hex
        // "a b&c" encodes to "a%20b%26c", which is kept in local 3 and decoded again next.
        b.str("a b&c").nat(372).op(STORE, 3).nat(ADD); // urlEncode
        b.op(LOAD, 3).nat(466).nat(ADD); // urlDecode
        // a StringBuffer: append object, int and char, insert, delete a range, set a char
        b.nat(126).str("abc").nat(131).num(7).nat(129).num('!').nat(296).num(0).str(">").nat(124)
                .num(1).num(2).nat(120).num(0).num('<').nat(133).op(STORE, 3).nat(118).nat(ADD);
        // The buffer above grows as "abc", then "abc7", then "abc7!". Inserting ">" at 0 gives
        // ">abc7!", deleting 1..2 drops the "a", and setting char 0 to '<' gives "<bc7!". Its
        // length 5 is read from local 3.
        b.op(LOAD, 3).nat(119).op(ITOO).nat(ADD); // its length
        List<Object> r = run(b, null);
        assertEquals(Arrays.asList("Hello World", "HELLO WORLD", "hello world", "World", "7", "4", "7",
                "111", "11", "true", "false", "true"), r.subList(0, 12));
        assertTrue(Integer.parseInt((String) r.get(12)) < 0);
        assertEquals("Hell0 W0rld", r.get(13));
        assertEquals(Arrays.asList("a", "b", "", "c"), list((RingList) r.get(14)));
        // "-ff" in radix 16 gives -255, and "zz" in radix 10 fails to parse and gives 0.
        assertEquals(Arrays.asList("ff", "-255", "0", "n=00042|ff|ab |-3%", "\u00e4b", "4142", "AB"),
                r.subList(15, 22));
        assertEquals(Arrays.asList("a%20b%26c", "a b&c", "<bc7!", "5"), r.subList(22, 26));
    }

    @Test
    public void numbersAndMath() throws Exception {
        ModuleBuilder b = script("nnum");
        b.num(3).num(9).nat(65).op(ITOO).nat(ADD); // min
        b.num(3).num(9).nat(68).op(ITOO).nat(ADD); // max
        b.num(-7).nat(70).op(ITOO).nat(ADD); // abs
        // ITOL widens both ints before the long natives, and LTOO turns the long result back into
        // an object for ADD.
        b.num(-5).op(ITOL).num(2).op(ITOL).nat(66).op(LTOO).nat(ADD); // long min
        b.num(-5).op(ITOL).num(2).op(ITOL).nat(69).op(LTOO).nat(ADD); // long max
        b.num(-5).op(ITOL).nat(71).op(LTOO).nat(ADD); // long abs
        // 255 in base 2 is "11111111", and "zz" in base 36 is 35 * 36 + 35 = 1295.
        num16(b, 255).op(ITOL).num(2).nat(32).nat(ADD); // Long.toString(radix)
        b.str("zz").num(36).nat(34).op(LTOO).nat(ADD); // parseLong(radix)
        // sqrt(16) is 4.0. From 2.5, floor gives 2.0 and ceil 3.0; abs of -2.5 is 2.5; min with 1
        // is 1.0 and max is 2.5.
        b.num(16).op(ITOF).nat(551).op(FTOO).nat(ADD); // sqrt
        b.str("2.5").nat(402).nat(552).op(FTOO).nat(ADD); // parseFloat, floor
        b.str("2.5").nat(402).nat(553).op(FTOO).nat(ADD); // ceil
        b.str("-2.5").nat(402).nat(554).op(FTOO).nat(ADD); // abs
        b.str("2.5").nat(402).num(1).op(ITOF).nat(555).op(FTOO).nat(ADD); // min
        b.str("2.5").nat(402).num(1).op(ITOF).nat(556).op(FTOO).nat(ADD); // max
        b.str("x").nat(402).op(FTOO).nat(ADD); // bad float gives 0
        b.op(19).nat(62).op(FTOO).nat(ADD); // sin 0
        b.op(19).nat(63).op(FTOO).nat(ADD); // cos 0
        b.op(19).nat(550).op(FTOO).nat(ADD); // tan 0
        // Radians and then degrees give back 90.0, so the two conversions undo each other.
        b.num(90).op(ITOF).nat(558).nat(557).op(FTOO).nat(ADD); // radians, degrees
        b.num(5).nat(13).op(ITOO).nat(ADD); // random below 5
        // A limit of 0 gives 0 rather than failing. The value drawn below 5 is only range-checked.
        b.num(0).nat(13).op(ITOO).nat(ADD); // a limit of 0 gives 0
        List<Object> r = run(b, null);
        assertEquals(Arrays.asList("3", "9", "7", "-5", "2", "5", "11111111", "1295", "4.0", "2.0",
                "3.0", "2.5", "1.0", "2.5", "0.0", "0.0", "1.0", "0.0", "90.0"), r.subList(0, 19));
        int random = Integer.parseInt((String) r.get(19));
        assertTrue(random >= 0 && random < 5);
        assertEquals("0", r.get(20));
    }

    @Test
    public void intByteAndFloatArrays() throws Exception {
        ModuleBuilder b = script("narr");
        // int[3] filled with 7, [2] = 42, read back, 6 written at -1..0, resized to 4
        b.num(3).nat(17).op(STORE, 2).op(POP).op(LOAD, 2).num(7).nat(398).op(POP);
        b.op(LOAD, 2).num(2).num(42).nat(19).op(POP);
        b.op(LOAD, 2).num(2).nat(18).op(ITOO).nat(ADD);
        // Only index 0 of the written range lies inside the array, so the copy is {6, 7, 42},
        // grown to four with a zero. Native 16 then reads length 3, because local 2 still holds
        // the unresized array.
        b.op(LOAD, 2).num(-1).num(5).num(6).num(2).nat(399).num(4).nat(267).nat(ADD);
        b.op(LOAD, 2).nat(16).op(ITOO).nat(ADD);
        // byte[2] filled with 1, [0] = 200, read back signed, 9 written at 1..2, resized to 3
        b.num(2).nat(226).op(STORE, 2).op(POP).op(LOAD, 2).num(1).nat(400).op(POP);
        // 200 does not fit a signed byte, so it reads back as 200 - 256 = -56.
        num16(b.op(LOAD, 2).num(0), 200).nat(228).op(POP);
        b.op(LOAD, 2).num(0).nat(227).op(ITOO).nat(ADD);
        // {1, 1} with [0] = -56 becomes {-56, 9} after the write and {-56, 9, 0} after the resize,
        // which is kept in local 3.
        b.op(LOAD, 2).num(1).num(9).num(8).num(2).nat(401).num(3).nat(266).op(STORE, 3).nat(ADD);
        b.op(LOAD, 3).nat(225).op(ITOO).nat(ADD);
        // bit 25 set past the end grows the array; bits 25 and 24 read
        b.op(LOAD, 3).num(25).num(1).nat(288).op(STORE, 3).nat(ADD);
        b.op(LOAD, 3).num(25).nat(289).op(BTOO).nat(ADD);
        b.op(LOAD, 3).num(24).nat(289).op(BTOO).nat(ADD);
        // float[2] filled with 1.5, [1] = 2.5, read back, 0.5 written at 0, resized to 3
        b.num(2).nat(597).op(STORE, 2).op(POP).op(LOAD, 2).str("1.5").nat(402).nat(598).op(POP);
        b.op(LOAD, 2).num(1).str("2.5").nat(402).nat(602).op(POP);
        b.op(LOAD, 2).num(1).nat(601).op(FTOO).nat(ADD);
        b.op(LOAD, 2).num(0).str("0.5").nat(402).num(1).nat(603).num(3).nat(600).op(STORE, 3).nat(ADD);
        b.op(LOAD, 3).nat(599).op(ITOO).nat(ADD);
        List<Object> r = run(b, null);
        assertEquals("42", r.get(0));
        assertArrayEquals(new int[] {6, 7, 42, 0}, (int[]) r.get(1));
        assertEquals(Arrays.asList("3", "-56"), r.subList(2, 4));
        assertArrayEquals(new byte[] {-56, 9, 0}, (byte[]) r.get(4));
        assertEquals("3", r.get(5));
        assertArrayEquals(new byte[] {-56, 9, 0, 2}, (byte[]) r.get(6));
        assertEquals(Arrays.asList("true", "false", "2.5"), r.subList(7, 10));
        assertArrayEquals(new float[] {0.5f, 2.5f, 0}, (float[]) r.get(10), 0);
        assertEquals("3", r.get(11));
    }

    @Test
    public void values() throws Exception {
        ModuleBuilder b = script("nval");
        // an array: string, int, long, boolean, float, null
        b.nat(20).str("a").nat(79).nat(54).num(5).nat(77).nat(54).num(-2).op(ITOL).nat(78).nat(54)
                .num(1).nat(76).nat(54).str("1.5").nat(402).nat(559).nat(54).nat(284).nat(54)
                .op(STORE, 3).nat(464).nat(ADD);
        // The array built above sits in local 3. Native 55 fetches an element and the next native
        // converts it, so [1] as int is 5 and [2] as long is -2.
        b.op(LOAD, 3).num(1).nat(55).nat(81).op(ITOO).nat(ADD); // [1] as int
        b.op(LOAD, 3).num(2).nat(55).nat(82).op(LTOO).nat(ADD); // [2] as long
        b.op(LOAD, 3).num(3).nat(55).nat(80).op(BTOO).nat(ADD); // [3] is true
        b.op(LOAD, 3).num(4).nat(55).nat(560).op(FTOO).nat(ADD); // [4] as float
        b.op(LOAD, 3).num(5).nat(55).nat(194).op(BTOO).nat(ADD); // [5] is null
        b.op(LOAD, 3).nat(52).op(ITOO).nat(ADD); // size
        // a map parsed from JSON: a nested key, has key, put, the bytes form
        b.str("{\"k\":{\"n\":3}}").nat(465).op(STORE, 2).op(POP);
        b.op(LOAD, 2).str("k").nat(57).str("n").nat(57).nat(81).op(ITOO).nat(ADD);
        b.op(LOAD, 2).str("k").nat(50).op(BTOO).nat(ADD);
        b.op(LOAD, 2).str("z").nat(50).op(BTOO).nat(ADD);
        // The put changes the map held in local 2, so the text form read next ends with "z":7.
        b.op(LOAD, 2).str("z").num(7).nat(77).nat(60).op(POP);
        b.op(LOAD, 2).nat(464).nat(ADD);
        // Bytes wrapped in a Value and taken out again still decode to "xy".
        b.str("xy").str("UTF-8").nat(7).nat(299).nat(298).nat(320).nat(ADD); // bytes in a Value
        // Malformed JSON gives null, which ADD still appends as the last entry.
        b.str("[1,").nat(465).nat(ADD); // bad JSON gives null
        List<Object> r = run(b, null);
        assertEquals(Arrays.asList("[\"a\",5,-2,true,1.5,null]", "5", "-2", "true", "1.5", "true", "6",
                "3", "true", "false", "{\"k\":{\"n\":3},\"z\":7}", "xy"), r.subList(0, 12));
        assertNull(r.get(12));
    }

    @Test
    public void hashtables() throws Exception {
        ModuleBuilder b = script("nhash");
        b.nat(90).op(STORE, 2).str("a").str("1").nat(193).str("b").str("2").nat(92).op(POP);
        b.op(LOAD, 2).str("a").nat(91).nat(ADD); // get
        b.op(LOAD, 2).str("b").nat(88).op(BTOO).nat(ADD); // containsKey
        b.op(LOAD, 2).str("2").nat(89).op(BTOO).nat(ADD); // contains
        b.op(LOAD, 2).nat(83).op(ITOO).nat(ADD); // size
        // remove returns the removed value "1", so keys and values afterwards hold only "b" and
        // "2".
        b.op(LOAD, 2).str("a").nat(85).nat(ADD); // remove
        b.op(LOAD, 2).nat(87).nat(ADD); // keys
        b.op(LOAD, 2).nat(84).nat(ADD); // values
        b.op(LOAD, 2).nat(86).op(LOAD, 2).nat(83).op(ITOO).nat(ADD); // clear, size
        List<Object> r = run(b, null);
        assertEquals(Arrays.asList("1", "true", "true", "2", "1"), r.subList(0, 5));
        assertEquals(Arrays.asList("b"), list((RingList) r.get(5)));
        assertEquals(Arrays.asList("2"), list((RingList) r.get(6)));
        assertEquals("0", r.get(7));
    }

    @Test
    public void ringListsSortWithAScriptComparator() throws Exception {
        ModuleBuilder b = new ModuleBuilder("nlist");
        // descending: compare(a, b) is b.compareTo(a)
        b.fn("int descending(Object, Object)", 2).op(LOAD, 1).op(LOAD, 0).nat(190).op(-92);
        // The result list is pushed first; the working list is a second RingList kept in local 2.
        b.fn("Object handleEvent(String, Object)", 2).nat(112);
        b.nat(112).op(STORE, 2).op(POP).op(LOAD, 2).str("b").nat(109).op(LOAD, 2).str("c").nat(109);
        // Inserting "a" at 0 gives a b c a. indexOf gives 0 and lastIndexOf 3. removeLast returns
        // "a", removeAt(1) returns "b", and set(0) leaves z c.
        b.op(LOAD, 2).num(0).str("a").nat(106).op(POP).op(LOAD, 2).str("a").nat(109); // a b c a
        b.op(LOAD, 2).str("a").nat(104).op(ITOO).nat(ADD); // indexOf
        b.op(LOAD, 2).str("a").nat(105).op(ITOO).nat(ADD); // lastIndexOf
        b.op(LOAD, 2).nat(108).nat(ADD); // removeLast
        b.op(LOAD, 2).num(1).nat(110).nat(ADD); // removeAt
        b.op(LOAD, 2).num(9).nat(110).nat(ADD); // a bad index gives null
        b.op(LOAD, 2).num(0).str("z").nat(115).op(POP); // set: z c
        b.op(LOAD, 2).num(1).nat(114).nat(ADD); // get
        b.op(LOAD, 2).nat(107).op(ITOO).nat(ADD); // size
        b.op(LOAD, 2).nat(111).op(LOAD, 2).nat(107).op(ITOO).nat(ADD); // clear, size
        // The split list is sorted in place by native 4 with descending passed as a FUNC
        // reference, and then added.
        b.str("q,w,e,r,t,y,u,i,o").str(",").nat(338).op(STORE, 2).op(FUNC, 0, b.index("int descending(Object, Object)"))
                .nat(4).op(LOAD, 2).nat(ADD);
        List<Object> r = run(b, null);
        assertEquals(Arrays.asList("0", "3", "a", "b", null, "c", "2", "0"), r.subList(0, 8));
        assertEquals(Arrays.asList("y", "w", "u", "t", "r", "q", "o", "i", "e"), list((RingList) r.get(8)));
    }

    @Test
    public void calendarsTimeZonesAndDateFormats() throws Exception {
        ModuleBuilder b = script("ncal");
        // Local 2 is a calendar in the zone named "Z", so times are set and read in UTC until
        // setTimeZone.
        b.str("Z").nat(343).nat(346).op(STORE, 2).op(POP); // a calendar in UTC
        b.op(LOAD, 2).str("2024-02-29T13:05:09.250Z").nat(499).nat(103); // setTime
        b.op(LOAD, 2).str("yyyy-MM-dd HH:mm:ss").nat(376).nat(ADD);
        // Field 7 is the day of week. 29 February 2024 is a Thursday, which is 5 when Sunday
        // counts as 1.
        b.op(LOAD, 2).num(7).nat(98).op(ITOO).nat(ADD); // DAY_OF_WEEK
        b.op(LOAD, 2).nat(93).op(STORE, 3).op(POP); // a copy, before the change
        // Month 11 is December, since month numbers start at 0. Setting the fields keeps the 250
        // ms, so getTime gives 2023-12-31T23:59:58.250Z.
        num16(b.op(LOAD, 2), 2023).num(11).num(31).num(23).num(59).num(58).nat(96);
        b.op(LOAD, 2).nat(102).op(LTOO).nat(ADD); // getTime
        // The calendar now lies before the February copy, so the after check is false.
        b.op(LOAD, 2).op(LOAD, 3).nat(100).op(BTOO).nat(ADD); // after the copy
        // hh with a gives 12-hour time, so 23:59 reads as 11:59 pm.
        b.op(LOAD, 2).str("dd/MM/yy hh:mm a").nat(376).nat(ADD);
        b.op(LOAD, 2).nat(347).nat(344).op(ITOO).nat(ADD); // raw offset of its zone
        // In GMT+02:00, 23:59 UTC becomes 01:59, so HOUR_OF_DAY (field 11) reads 1. The zone also
        // stays in local 3 so its id can be read.
        b.op(LOAD, 2).str("GMT+02:00").nat(343).op(STORE, 3).nat(348); // setTimeZone
        b.op(LOAD, 2).num(11).nat(98).op(ITOO).nat(ADD); // HOUR_OF_DAY there
        b.op(LOAD, 3).nat(345).nat(ADD); // zone id
        // 21:05:09 at +08:00 minus eight hours is 13:05:09 UTC, the same instant without the
        // milliseconds.
        b.str("2024-02-29T21:05:09+08:00").nat(499).op(LTOO).nat(ADD); // eight hours ahead of UTC
        List<Object> r = run(b, null);
        long dec31 = Instant.parse("2023-12-31T23:59:58.250Z").toEpochMilli();
        long feb29 = Instant.parse("2024-02-29T13:05:09Z").toEpochMilli();
        assertEquals(Arrays.asList("2024-02-29 13:05:09", "5", String.valueOf(dec31), "false",
                "31/12/23 11:59 pm", "0", "1", "GMT+02:00", String.valueOf(feb29)), r);
    }

    @Test
    public void formattedLogNamesTheModule() throws Exception {
        ModuleBuilder b = script("nlog");
        // The template takes two values, "apples" and 3, and the 2 pushed last matches that count.
        // The log line carries the module name between # marks.
        b.str("%s has %d").str("apples").num(3).num(2).nat(36);
        run(b, null);
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < Logger.logBuffer.size; i++) {
            log.append(Logger.logBuffer.get(i));
        }
        assertTrue(log.toString(), log.indexOf("#nlog#apples has 3") != -1);
    }

    @Test
    public void storageKeepsValuesAndBytesByKey() throws Exception {
        ModuleBuilder b = script("nstore");
        // The JSON stored here is read back at the end from Java through RmsStore under "@nstore".
        b.str("nstore").nat(211).op(STORE, 2).op(POP);
        b.op(LOAD, 2).str("cfg").str("{\"a\":1}").nat(465).nat(242); // store a Value
        b.op(LOAD, 2).str("raw").str("xyz").str("UTF-8").nat(7).nat(241); // store bytes
        b.op(LOAD, 2).str("cfg").nat(244).nat(464).nat(ADD);
        b.op(LOAD, 2).str("raw").nat(245).nat(320).nat(ADD);
        // Reading the first byte through a stream gives 'x', which is 120.
        b.op(LOAD, 2).str("raw").nat(248).nat(263).op(ITOO).nat(ADD); // first byte by stream
        b.op(LOAD, 2).nat(247).nat(ADD); // keys
        // After the removal the key check is false and reading the bytes gives null.
        b.op(LOAD, 2).str("raw").nat(246); // remove
        b.op(LOAD, 2).str("raw").nat(301).op(BTOO).nat(ADD);
        b.op(LOAD, 2).str("raw").nat(245).nat(ADD);
        List<Object> r = run(b, null);
        assertEquals(Arrays.asList("{\"a\":1}", "xyz", "120"), r.subList(0, 3));
        List<Object> keys = list((RingList) r.get(3));
        assertTrue(keys.toString(), keys.contains("cfg") && keys.contains("raw"));
        assertEquals("false", r.get(4));
        assertNull(r.get(5));
        assertEquals("{\"a\":1}", RmsStore.open("@nstore").readJson("cfg").toText());
    }

    @Test
    public void httpRequestRunsItsCallback() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler echoes the method, the X-Test header and the body into a JSON reply with
        // status 201 and an X-Reply header, so each part of the request shows in the result.
        server.createContext("/echo", x -> {
            // A single read of at most 64 bytes; "hello" fits, and Math.max turns a -1 count into
            // an empty body.
            byte[] in = new byte[64];
            int n = x.getRequestBody().read(in);
            String echo = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(in, 0, Math.max(n, 0), "UTF-8");
            byte[] body = ("{\"echo\":\"" + echo + "\"}").getBytes("UTF-8");
            x.getResponseHeaders().add("Content-Type", "application/json");
            x.getResponseHeaders().add("X-Reply", "r1");
            x.sendResponseHeaders(201, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ModuleBuilder b = new ModuleBuilder("nhttp");
            b.objectGlobals = 1;
            // done(request) keeps what the request answers in global 0
            b.fn("void done(HttpRequest)", 1).nat(112);
            b.op(LOAD, 0).nat(495).op(ITOO).nat(ADD); // result code
            b.op(LOAD, 0).nat(488).nat(ADD); // body text
            b.op(LOAD, 0).nat(489).str("echo").nat(57).nat(464).nat(ADD); // body JSON
            b.op(LOAD, 0).str("X-Reply").nat(485).nat(ADD); // header
            // "x-none" was never sent, so the has-header check is false.
            b.op(LOAD, 0).str("x-none").nat(484).op(BTOO).nat(ADD); // has header
            b.op(LOAD, 0).nat(498).nat(ADD); // status text
            b.op(LOAD, 0).nat(496).nat(ADD); // content type
            b.op(LOAD, 0).nat(500).nat(ADD); // url
            b.op(114, 0, POP, -93);
            // handleEvent("run", url) posts "hello"; any other event returns global 0
            b.fn("Object handleEvent(String, Object)", 2).op(LOAD, 0).str("run").nat(2);
            int other = b.ifFalse();
            // Local 1 is the URL. The POST request is kept in local 2 and given the X-Test header.
            b.op(LOAD, 1).str("POST").nat(482).op(STORE, 2).str("X-Test").str("yes").nat(494);
            // Sends "hello" as text/plain with done as its callback; the NULL fills the last
            // argument.
            b.op(LOAD, 2).str("hello").str("UTF-8").nat(7).str("text/plain").op(FUNC, 0, b.index("void done(HttpRequest)"))
                    .op(NULL).nat(493);
            b.here(other).op(110, 0, ORET);
            ModuleTest.install(b);
            ModuleManager mm = Suite.instance.getModuleManager();
            assertTrue(mm.ensureModule("nhttp"));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            mm.sendEvent("nhttp", "run", url);
            // Until done runs, global 0 is null, so the "get" event returns null and the wait goes
            // on.
            await(() -> mm.sendEvent("nhttp", "get", null) != null);
            List<Object> r = list((RingList) mm.sendEvent("nhttp", "get", null));
            assertEquals(Arrays.asList("201", "{\"echo\":\"POST yes hello\"}", "\"POST yes hello\"", "r1", "false",
                    "Created", "application/json", url), r);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void digestsBase64AndGunzip() throws Exception {
        ModuleBuilder b = script("ncrypt");
        // The SHA-1 and HMAC-SHA1 results are turned into upper-case hex by native 24 and compared
        // with fixed digests.
        b.str("abc").str("UTF-8").nat(7).nat(432).nat(24).nat(ADD); // SHA-1
        b.str("what do ya want for nothing?").str("UTF-8").nat(7).str("Jefe").str("UTF-8").nat(7)
                .nat(461).nat(24).nat(ADD); // HMAC-SHA1(data, key)
        b.str("hello").str("UTF-8").nat(7).nat(462).nat(ADD); // Base64
        b.str("aGVsbG8=").nat(463).nat(320).nat(ADD);
        // Local 1 holds the gzip bytes passed as the event argument; the next step shows that
        // bytes which are not gzip give null.
        b.op(LOAD, 1).nat(542).nat(320).nat(ADD); // gunzip the argument
        b.str("abc").str("UTF-8").nat(7).nat(542).nat(ADD); // not gzip: null
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("zipped text, zipped text, zipped text".getBytes("UTF-8"));
        }
        List<Object> r = run(b, gz.toByteArray());
        assertEquals(Arrays.asList("A9993E364706816ABA3E25717850C26C9CD0D89D",
                "EF7E001BF0928132575415E244B2BC6C276D3627", "aGVsbG8=", "hello",
                "zipped text, zipped text, zipped text"), r.subList(0, 5));
        assertNull(r.get(5));
    }
}
