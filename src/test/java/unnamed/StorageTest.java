/*
 * Tests RmsStore on top of MIDP record stores: values and raw bytes must survive close and reopen,
 * a clear must not swallow later writes, names too long for a record store get a shorter alias
 * kept in the @namemap store, and importZip stores each file entry of an archive under its name.
 * Each test uses its own store name, while all share the emulator's record-store namespace and the
 * Suite prepared once by boot.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class StorageTest {

    @BeforeClass
    public static void boot() {
        Emulator.start();
        // A Suite set up by another test class is reused; a new one is built only when none
        // exists, since the next line uses Suite.instance.
        if (Suite.instance == null) {
            new Suite();
        }
        // the random source the store uses for aliases, registered as Client registers it
        Suite.instance.addInstanceOfClass(2, 4);
    }

    @Test
    public void valueSurvivesReopen() throws IOException {
        Value v = Value.parseJson("{\"name\":\"x\",\"n\":[1,2.5]}");
        RmsStore store = RmsStore.getInstance("core-test", false);
        store.store("key", v);
        store.close();
        RmsStore again = RmsStore.open("core-test");
        // Compared through toText, so equal content counts rather than identity.
        assertEquals(v.toText(), again.readJson("key").toText());
        // A missing key gives null from readJson and getBytes and false from hasKey, never an
        // exception.
        assertNull(again.readJson("missing"));
        assertNull(again.getBytes("missing"));
        assertFalse(again.hasKey("missing"));
        again.close();
    }

    @Test
    public void entryStoredAfterClearSurvivesReopen() {
        RmsStore store = RmsStore.open("core-clear");
        store.store("old", new byte[] {1});
        store.clear();
        // Written after clear on the same open store; reopening proves the clear removed old and
        // kept new.
        store.store("new", new byte[] {2, 3});
        store.close();
        RmsStore again = RmsStore.open("core-clear");
        assertFalse(again.hasKey("old"));
        assertArrayEquals(new byte[] {2, 3}, again.getBytes("new"));
        again.close();
    }

    @Test
    public void longStoreNameGetsAlias() throws IOException {
        // 36 characters, longer than the 32 a MIDP record store name may have.
        String longName = "@a_store_name_that_is_longer_than_28";
        RmsStore store = RmsStore.open(longName);
        store.store("k", Value.fromString("v"));
        store.close();
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; i < names.length; i++) {
            // No record store carries the long name itself, not even as a prefix.
            assertFalse(names[i], names[i].startsWith(longName));
        }
        String alias = MiscUtils.bytesToString(RmsStore.open("@namemap").getBytes(longName), "UTF-8");
        // Expected alias: the leading @, the last ten characters er_than_28, then ~ and a suffix
        // left unchecked.
        assertTrue(alias, alias.startsWith("@er_than_28~"));
        assertTrue(RmsStore.exists(longName));
        // The alias is hidden from callers: exists and open both work by the long name.
        assertEquals("v", RmsStore.open(longName).readJson("k").toString());
    }

    @Test
    public void zipEntriesComeBackByName() throws IOException {
        byte[] text = "hello hello hello zip".getBytes();
        byte[] big = bigData();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);
        zos.putNextEntry(new ZipEntry("a.txt"));
        zos.write(text);
        // A directory entry, which must not become a stored key.
        zos.putNextEntry(new ZipEntry("dir/"));
        ZipEntry stored = new ZipEntry("dir/big.bin");
        stored.setMethod(ZipEntry.STORED);
        // A STORED entry needs its size and CRC before putNextEntry, or ZipOutputStream rejects
        // it.
        stored.setSize(big.length);
        CRC32 crc = new CRC32();
        crc.update(big);
        stored.setCrc(crc.getValue());
        zos.putNextEntry(stored);
        zos.write(big);
        // Affects the entries after it: they are still deflated, but at level 0.
        zos.setLevel(0);
        // The leading backslash is stripped on import, so this entry comes back as plain.bin.
        zos.putNextEntry(new ZipEntry("\\plain.bin"));
        zos.write(big);
        zos.close();
        RmsStore store = RmsStore.open("core-zip");
        store.importZip(new ByteArrayInputStream(bos.toByteArray()));
        assertArrayEquals(text, store.getBytes("a.txt"));
        assertArrayEquals(big, store.getBytes("dir/big.bin"));
        assertArrayEquals(big, store.getBytes("plain.bin"));
        // Three keys: the directory entry adds none.
        assertEquals(3, store.size());
        store.close();
    }


    /** Text with repeats and random bytes, so the deflater picks dynamic codes. */
    private static byte[] bigData() {
        // 2000 rounds of 21 bytes (the first 20 bytes of a text line plus one random byte) give
        // 42000 bytes; seed 1 makes the data the same on every run.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Random r = new Random(1);
        for (int i = 0; i < 2000; i++) {
            b.write(("line " + (i % 97) + " of the test data\n").getBytes(), 0, 20);
            b.write(r.nextInt(256));
        }
        return b.toByteArray();
    }
}
