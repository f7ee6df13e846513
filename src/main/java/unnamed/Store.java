package unnamed;

import java.io.IOException;

/**
 * Read access to named entries: roots, folder URLs, sessions, text, raw bytes and lengths.
 */
public interface Store {
    RingList listRoots();

    String getFolderUrl(int index);

    Session open(String url) throws IOException;

    Session open(String url, int mode) throws IOException;

    String readText(String url, String encoding);

    byte[] readBytes(String url);

    boolean exists(String url);

    long getLength(String url);
}
