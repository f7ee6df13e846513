// Stand-in for the phone's jms launcher: launching a MIDlet or opening content is a device act, so it is recorded and handed back.
package com.nokia.mid.impl.jms.core;

import java.io.IOException;

import com.nokia.mid.impl.jms.file.File;

public class Launcher {
    private static final Launcher INSTANCE = new Launcher();
    private static String handledContent;
    private Object[] launched;

    public static Launcher getLauncher() {
        return INSTANCE;
    }

    public synchronized void launchMIDlet(int midletId, int mode, String arg1, String arg2) {
        if (MIDletSuite.getMIDletSuite(midletId) == null) {
            throw new IllegalArgumentException("no MIDlet suite " + midletId);
        }
        launched = new Object[] {new Integer(midletId), new Integer(mode), arg1, arg2};
    }

    /** The last launch: id, mode and the two arguments; null before any. */
    public synchronized Object[] getLaunched() {
        return launched;
    }

    public static synchronized void handleContent(String path) throws IOException {
        if (!File.getFile(path).exists()) {
            throw new IOException("no such file: " + path);
        }
        handledContent = path;
    }

    /** The path last given to handleContent; null before any. */
    public static synchronized String getHandledContent() {
        return handledContent;
    }
}
