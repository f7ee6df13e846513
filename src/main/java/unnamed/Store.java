package unnamed;

import java.io.IOException;

/**
 * Read access to named entries: roots, names, sessions, properties, raw bytes and lengths.
 */
public interface Store {
    RingList getRoot();

    String getName(int p1);

    Session openEntry(String p1) throws IOException;

    Session openWithMode(String p1, int p2) throws IOException;

    String getProperty(String p1, String p2);

    byte[] readBytes(String p1);

    boolean exists(String p1);

    long getLength(String p1);
}
