package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Service 12: files through JSR-75. Entries are file URLs, and each opened entry is a FileImpl
 * session over its FileConnection.
 */
public final class FileStore implements Store, SuiteService {
    // The folders named by the JSR-75 system properties, in the order getFolderUrl numbers them.
    private static final String[] DIRS = {"photos", "videos", "graphics", "tones", "music", "recordings",
        "memorycard", "private"};

    /**
     * No lifecycle work is needed, as the store keeps no state between calls.
     */
    public final void onCreate(Suite suite) {
    }

    public final void onStart(Suite suite) {
    }

    public final void onUpdate(Suite suite) {
    }

    public final void onFinish(Suite suite) {
    }

    public final boolean supports(String name) {
        return "file".equals(name);
    }

    public final RingList listRoots() {
        RingList roots = new RingList();
        Enumeration e = FileSystemRegistry.listRoots();
        while (e.hasMoreElements()) {
            roots.add(e.nextElement());
        }
        return roots;
    }

    /**
     * The URL of the index-th well-known folder (photos, videos, graphics, tones, music,
     * recordings, memorycard, private); null when the phone names none.
     */
    public final String getFolderUrl(int index) {
        // An index outside DIRS answers null, like a folder the phone does not name.
        if (index < 0 || index >= DIRS.length) {
            return null;
        }
        // For example, index 0 reads the property "fileconn.dir.photos".
        return System.getProperty("fileconn.dir." + DIRS[index]);
    }

    public final Session open(String url) throws IOException {
        return new FileImpl((FileConnection) Connector.open(url));
    }

    public final Session open(String url, int mode) throws IOException {
        return new FileImpl((FileConnection) Connector.open(url, mode));
    }

    /**
     * The file's text in the given encoding (UTF-8 when null); null when it cannot be read.
     */
    public final String readText(String url, String encoding) {
        byte[] data = readBytes(url);
        return data != null ? MiscUtils.bytesToString(data, encoding) : null;
    }

    public final byte[] readBytes(String url) {
        FileConnection conn = null;
        try {
            conn = (FileConnection) Connector.open(url, Connector.READ);
            // Any failure, a missing file included, answers null. The connection is closed in
            // either case.
            return MiscUtils.readAll(conn.openInputStream(), true);
        } catch (Exception e) {
            return null;
        } finally {
            MiscUtils.closeQuietly(conn);
        }
    }

    public final boolean exists(String url) {
        FileConnection conn = null;
        try {
            conn = (FileConnection) Connector.open(url, Connector.READ);
            // Opening in READ mode can succeed for a missing file, so the answer comes from
            // exists().
            return conn.exists();
        } catch (Exception e) {
            return false;
        } finally {
            MiscUtils.closeQuietly(conn);
        }
    }

    /**
     * The file's size, or -1 when it is missing or is not a file.
     */
    public final long getLength(String url) {
        FileConnection conn = null;
        try {
            conn = (FileConnection) Connector.open(url, Connector.READ);
            // fileSize throws on a directory, and the catch turns that into -1.
            return conn.exists() ? conn.fileSize() : -1L;
        } catch (Exception e) {
            return -1L;
        } finally {
            MiscUtils.closeQuietly(conn);
        }
    }
}
