/*
 * Static logging and device-settings hub. initFromMidlet reads application properties and the
 * platform string into static fields and into a bit set of device flags. Each log call goes
 * through writeLine, which timestamps the line, may echo it to standard output, appends it to an
 * optional log file and keeps it in a size-capped in-memory history. As a suite service, onCreate
 * writes an environment header and opens the file with a replay of that history, onStart reopens
 * the file if needed, onUpdate changes the history cap and onFinish closes the file. logLock
 * guards the shared line buffer, the history, its size count and the file stream.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Logger implements SuiteService {

    /**
     * Device flags are packed one per bit. With a single int only bit indices 0 to 31 are valid,
     * since setFlag and isFlag pick word bit / 32.
     */
    private static final int[] bitFlags = new int[1];
    public static String platform;
    private static String midletName;
    private static String midletVendor;
    private static String midletVersion;
    private static String heliumVersion;
    private static String buildId;
    /**
     * Set by initFromMidlet to 4 or 2 for certain platform prefixes; otherwise it stays 0.
     */
    public static int layoutMode;
    /**
     * 1 means right-to-left for wrapBidi; ModuleLoader sets it, and any other value counts as
     * left-to-right.
     */
    public static int textDirection = 0;
    private static boolean fixBidi = true;
    /**
     * Gates only logInfo and logDebug; logMessage, logLine and logError always write. openLogFile
     * forces it true whenever logpath is set.
     */
    public static boolean logEnabled = true;
    /**
     * Sum of the character lengths of the strings in logBuffer, kept in step by writeLine and
     * trimLog.
     */
    private static long logSize = 0;
    /**
     * Cap, in characters, on the in-memory log history. onUpdate changes it to 8192 or back to
     * 2048.
     */
    private static long logLimit = 2048;
    public static RingList logBuffer = new RingList();
    private static boolean stdout = true;
    private static boolean stackTrace = true;
    /**
     * Reused for every line, so it is only touched while logLock is held.
     */
    private static final StringBuffer lineBuffer = new StringBuffer(200);
    private static Session logFile = null;
    private static OutputStream logStream = null;
    private static final Object logLock = new Object();
    /**
     * Set from the logclose property; when true, writeLine opens the file before each line and
     * closes it afterwards.
     */
    private static boolean closeAfterWrite = false;

    public static void initFromMidlet(Suite app) {
        final Display display = app.getDisplay();
        final MIDlet midlet = app.getClient();

        display.numAlphaLevels();

        midletVendor = midlet.getAppProperty("MIDlet-Vendor");
        midletName = midlet.getAppProperty("MIDlet-Name");
        midletVersion = midlet.getAppProperty("MIDlet-Version");
        midlet.getAppProperty("Nokia-MIDlet-Name-" + System.getProperty("microedition.locale"));
        heliumVersion = midlet.getAppProperty("Helium-Version");
        buildId = midlet.getAppProperty("Helium-Build-Id");
        // Platform string; falls back to "j2me" when the system property is missing, and is
        // published to Logger.platform only at the end.
        String platform = System.getProperty("microedition.platform");
        if (platform == null) platform = "j2me";

        // fixbidirection changes fixBidi only when present and non-empty, and any value other than
        // "true" turns it off.
        String fixbidi = midlet.getAppProperty("fixbidirection");
        if (fixbidi != null && fixbidi.length() > 0) {
            fixBidi = "true".equals(fixbidi);
        }

        // With the emulator property present, stdout is forced on and stack traces stay on unless
        // the stacktrace property says otherwise. On a device both follow the stdout property and
        // are off unless it is "true".
        if (System.getProperty("s40cp.emulator") != null) {
            setFlag(1, true);

            stdout = true;

            String t = midlet.getAppProperty("stacktrace");
            if (t != null) stackTrace = "true".equals(t);
        } else {
            stdout = "true".equals(midlet.getAppProperty("stdout"));
            stackTrace = stdout;
        }

        /* Device flags are stored by bit index */
        setFlag(2, platform.startsWith("Nokia"));

        // Flag 11 follows flag 2 only when flag 2 is set; it is never cleared here.
        if (isFlag(2)) {
            setFlag(11, true);
        }
        if (platform.startsWith("NokiaE61") ||
            platform.startsWith("NokiaE62") ||
            platform.startsWith("NokiaE63") ||
            platform.startsWith("NokiaE71") ||
            platform.startsWith("NokiaE72")) {
            setFlag(5, true);
        }
        if (platform.startsWith("Nokia9500") ||
            platform.startsWith("Nokia9300") ||
            platform.startsWith("NokiaE-90") ||
            platform.startsWith("NokiaE90")) {
            setFlag(8, true);
            setFlag(6, true);
        }
        if (platform.startsWith("NokiaN80") ||
            platform.startsWith("NokiaN90") ||
            platform.startsWith("NokiaE60") ||
            platform.startsWith("NokiaE70") ||
            platform.startsWith("NokiaE90") ||
            platform.startsWith("NokiaE-90") ||
            platform.startsWith("NokiaN73")) {
            setFlag(9, true);
        }
        if (platform.startsWith("NokiaN80") ||
            platform.startsWith("NokiaN93") ||
            platform.startsWith("NokiaN71") ||
            platform.startsWith("NokiaN73") ||
            platform.startsWith("NokiaE70") ||
            platform.startsWith("NokiaN92")) {
            layoutMode = 4;
        }
        // This check runs after the one for layoutMode 4, so a platform matching both prefix lists
        // ends with 2. A platform matching neither leaves layoutMode unchanged.
        if (platform.startsWith("Nokia3250") ||
            platform.startsWith("NokiaN70") ||
            platform.startsWith("NokiaE-90") ||
            platform.startsWith("NokiaE90") ||
            platform.startsWith("NokiaE61i")) {
            layoutMode = 2;
        }

        // Unlike the checks above, flags 12 and 10 are assigned both ways, so a repeated call
        // clears them on other platforms.
        setFlag(12, platform.startsWith("Nokia6600") ||
                    platform.startsWith("Nokia7610") ||
                    platform.startsWith("NokiaN95"));
        setFlag(10, platform.startsWith("Nokia6600") ||
                    platform.startsWith("Nokia7610"));

        if (platform.startsWith("NokiaE52") ||
            platform.startsWith("NokiaE55") ||
            platform.startsWith("NokiaE66") ||
            platform.startsWith("NokiaE75") ||
            platform.startsWith("NokiaN85") ||
            platform.startsWith("NokiaN86") ||
            platform.startsWith("Nokia6210") ||
            platform.startsWith("Nokia6710") ||
            platform.startsWith("Nokia6720")) {
            setFlag(6, true);
        }

        // Flag 3 records that the JAR signature attribute is present.
        if (midlet.getAppProperty("MIDlet-Jar-RSA-SHA1") != null) {
            setFlag(3, true);
        }

        Logger.platform = platform;
    }

    /**
     * Writes the environment header into the log buffer, then opens the log file with replay true
     * so the buffered lines are copied into it.
     */
    public final void onCreate(final Suite app) {
        writeLine("platform: " + Logger.platform);
        writeLine("locale: " + System.getProperty("microedition.locale"));
        writeLine("midletVendor: " + Logger.midletVendor);
        writeLine("midletName: " + Logger.midletName);
        writeLine("midletVersion: " + Logger.midletVersion);
        writeLine("heliumVersion: " + Logger.heliumVersion);
        // buildId is read as milliseconds; a missing or non-numeric value leaves 0, so the header
        // then shows the epoch date.
        long cdate = 0;
        try {
            cdate = Long.parseLong(Logger.buildId);
        } catch (Exception ex) {
        }
        writeLine("buildId: " + Logger.buildId + " (" + new Date(cdate) + ")");
        closeAfterWrite = "true".equals(
            app.getClient().getAppProperty("logclose"));
        openLogFile(true);
    }

    /**
     * Opens the file again only if the stream is null, for example after a write error closed it;
     * no replay happens here.
     */
    public final void onStart(final Suite app) {
        openLogFile(false);
    }

    /**
     * Raising the cap trims nothing. Lowering it trims at once: a 5000-character history drops its
     * oldest lines until it is at most 2048.
     */
    public final void onUpdate(final Suite app) {
        if (Suite.instance.state >= 4)
            Logger.logLimit = 8192;
        else {
            Logger.logLimit = 2048;
            Logger.trimLog(0);   /* Trim buffered log to the new limit */
        }
    }

    public final void onFinish(final Suite app) {
        closeLogFile();
    }

    public final boolean supports(final String type) {
        return false;
    }

    /**
     * Example: bit 11 selects word 11 / 32 = 0 and mask 1 << 11 = 2048; true ORs the mask in,
     * false ANDs in its complement.
     */
    private static void setFlag(final int bit, final boolean value) {
        if (value) {
            Logger.bitFlags[bit / 32] |= 1 << (bit % 32);
        } else {
            Logger.bitFlags[bit / 32] &= ~(1 << (bit % 32));
        }
    }

    /**
     * Reads the same word and mask as setFlag, so a flag never set reads false.
     */
    public static boolean isFlag(final int bit) {
        return (Logger.bitFlags[bit / 32] & (1 << (bit % 32))) != 0;
    }

    public static void logInfo(final String message) {
        if (Logger.logEnabled) Logger.writeLine(message);
    }

    public static void logMessage(final String message) {
        Logger.writeLine(message);
    }

    public static void logLine(final String line) {
        Logger.writeLine(line);
    }

    public static void logDebug(final String message) {
        if (Logger.logEnabled) Logger.writeLine(message);
    }

    public static void logError(final String message) {
        logError(message, null);
    }

    /**
     * The message line gets ": " plus the throwable's toString. The stack trace is printed only
     * when stackTrace is on.
     */
    public static void logError(final String message, final Throwable e) {
        if (e != null) {
            Logger.writeLine(message + ": " + e);
            if (Logger.stackTrace) e.printStackTrace();
        } else {
            Logger.writeLine(message);
        }
    }

    /**
     * Drops the oldest history entries until the current size plus reserve fits logLimit or the
     * history is empty. Example: limit 2048, size 2000 and reserve 100 remove lines until the size
     * is 1948 or less. A line longer than the limit empties the history and is still added by
     * writeLine, so logSize can then exceed the cap.
     */
    private static void trimLog(final int reserve) {
        synchronized (Logger.logLock) {
            while (Logger.logBuffer.size > 0 &&
                    (Logger.logSize + reserve) > Logger.logLimit) {
                Logger.logSize -= ((String) Logger.logBuffer.removeAt(0)).length();
            }
            // Once the history is empty the count is reset to 0, so it cannot drift from the
            // emptied buffer.
            if (Logger.logBuffer.size == 0) Logger.logSize = 0;
        }
    }

    /**
     * Standard output gets the raw line, while the file and the history get "timestamp: line" plus
     * a newline.
     */
    private static void writeLine(final String line) {
        if (Logger.stdout) System.out.println(line);
        synchronized (Logger.logLock) {
            final StringBuffer buffer = Logger.lineBuffer;
            buffer.setLength(0);
            MiscUtils.appendTimestamp(buffer);
            buffer.append(':');
            buffer.append(' ');
            buffer.append(line);
            buffer.append('\n');
            String output = buffer.toString();
            buffer.setLength(0);
            // In close-after-write mode the file is reopened for this one line and closed right
            // after.
            if (Logger.closeAfterWrite) openLogFile(false);
            writeToStream(output);
            if (Logger.closeAfterWrite) closeLogFile();
            // Trimming by the new line's length before adding it keeps the history within logLimit
            // whenever the line itself fits.
            trimLog(output.length());
            Logger.logBuffer.add(output);
            Logger.logSize += output.length();
        }
    }

    /**
     * Returns without opening anything when logpath is unset, when a stream is already open, or
     * when service 12 is missing. logEnabled is set even if the open later fails.
     */
    private static void openLogFile(final boolean replay) {
        final Suite app = Suite.instance;
        String filePath = app.getClient().getAppProperty("logpath");
        if (filePath == null) return; /* "logpath" not set. */
        Logger.logEnabled = true;
        if (Logger.logStream == null) {
            Store dataStore;
            if ((dataStore = (Store)app.getService(12)) == null) return;
            try {
                // The names memorycard and photos, in any letter case, map to client_log.txt in
                // the platform's file connection directories; any other value is used as the path.
                if (MiscUtils.equalsIgnoreCase(filePath, "memorycard")) {
                    filePath =
                        System.getProperty("fileconn.dir.memorycard") + "client_log.txt";
                } else if (MiscUtils.equalsIgnoreCase(filePath, "photos")) {
                    filePath =
                        System.getProperty("fileconn.dir.photos") + "client_log.txt";
                }
                Logger.logFile = dataStore.open(filePath, 3);
                if (!Logger.logFile.exists()) {
                    Logger.logFile.create();
                }
                // Any failure while opening logs a message and closes whatever was opened, leaving
                // the stream null.
                openStream(replay);
            } catch (Exception exc) {
                Logger.logInfo("Could not open logfile " + filePath);
                closeLogFile();
            }
        }
    }

    private static void openStream(final boolean replay) {
        if (Logger.logStream == null) {
            synchronized (Logger.logLock) {
                try {
                    // Opening the output stream at the current file size appends to an existing
                    // log rather than overwriting it.
                    Logger.logStream = Logger.logFile.openOutputStream(Logger.logFile.fileSize());
                    // Replay writes a header and then every buffered line, oldest first, so the
                    // file also holds lines logged before it was opened.
                    if (replay) {
                        writeToStream("Logfile opened at " +
                                         MiscUtils.currentDateTime() + '\n');
                        for (int i = 0; i < Logger.logBuffer.size; i++) {
                            writeToStream((String) Logger.logBuffer.get(i));
                        }
                        Logger.logStream.flush();
                    }
                } catch (Exception exc) {
                    Logger.logInfo("Could not init stream ");
                    closeLogFile();
                }
            }
        }
    }

    /**
     * Each line is flushed at once. Any write error closes the file, and later writes skip it
     * until it is reopened.
     */
    private static void writeToStream(final String line) {
        if (Logger.logStream != null) {
            synchronized (Logger.logLock) {
                try {
                    Logger.logStream.write(line.getBytes());
                    Logger.logStream.flush();
                } catch (Exception exc) {
                    closeLogFile();
                }
            }
        }
    }

    /**
     * The close notice is logged through writeLine and reaches the still-open stream. It is
     * skipped in close-after-write mode, where writeLine would call closeLogFile again without
     * end. Close errors are ignored, and both fields are nulled in every case.
     */
    private static void closeLogFile() {
        synchronized (Logger.logLock) {
            if (!Logger.closeAfterWrite) Logger.logInfo("closeLogFile()");
            try {
                if (Logger.logStream != null) Logger.logStream.close();
                if (Logger.logFile != null) Logger.logFile.close();
            } catch (Throwable exc) {
            } finally {
                Logger.logStream = null;
                Logger.logFile = null;
            }
        }
    }

    /**
     * Used heap is total minus free memory, measured after a garbage collection request.
     */
    public static long getUsedMemory(final boolean runGC) {
        final Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static void logMemory(final boolean runGC) {
        Logger.logInfo("mem=" + getUsedMemory(runGC));
    }

    /**
     * Normalizes the platform locale. Null gives "en" and a code starting with "iw" gives "he".
     * Otherwise hyphens become underscores, the language part is lowercased and the rest
     * uppercased, e.g. "en-us" becomes "en_US" and "FR" becomes "fr".
     */
    public static String getLocale() {
        final String locale = System.getProperty("microedition.locale");
        String ret = "en";
        if (locale != null) {
            if (locale.startsWith("iw")) {
                ret = "he";
            } else {
                final String tmp = locale.replace('-', '_');
                final int pos = tmp.indexOf('_');
                if (pos != -1) {
                    ret = tmp.substring(0, pos).toLowerCase() + "_"
                          + tmp.substring(pos + 1).toUpperCase();
                } else {
                    ret = tmp.toLowerCase();
                }
            }
        }
        return ret;
    }

    /**
     * Example: version 1.2 and build 12345 give "1.2:12345"; a missing value appears as "null".
     */
    public static String getVersionInfo() {
        return Logger.midletVersion + ":" + Logger.buildId;
    }

    /* Prefix with a right-to-left or left-to-right embedding mark */
    public static String wrapBidi(String text) {
        // With fixBidi every string gets a mark, left-to-right unless textDirection is 1. Without
        // it only right-to-left text is marked, and other text is returned unchanged.
        if (fixBidi) {
            if (Logger.textDirection == 1) {
                return "\u202b" + text;
            } else {
                return "\u202a" + text;
            }
        } else if (Logger.textDirection == 1) {
            return "\u202b" + text;
        } else {
            return text;
        }
    }

}
