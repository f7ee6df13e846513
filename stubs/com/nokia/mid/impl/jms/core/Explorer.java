// Stand-in for the phone's jms file explorer: a folder's entries, JARs among them as MIDlet suites.
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.File;

public class Explorer {
    private static final Explorer INSTANCE = new Explorer();

    public static Explorer getExplorer() {
        return INSTANCE;
    }

    /** The entries of the folder at path, or null when there is no such folder. */
    public File[] listContents(String path) {
        return File.getFile(path).listContents(false, "*");
    }
}
