package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An open file or folder: attributes, size control, listing, and input and output streams, output
 * either from the start or from a given offset.
 */
public interface Session {
    boolean isOpen();

    void close() throws IOException;

    String getName();

    String getPath();

    void create() throws IOException;

    void mkdir() throws IOException;

    void delete() throws IOException;

    void rename(String newName) throws IOException;

    boolean exists();

    boolean isDirectory();

    boolean isHidden();

    void setHidden(boolean hidden) throws IOException;

    long fileSize() throws IOException;

    void truncate(long size) throws IOException;

    RingList list();

    RingList list(String filter, boolean includeHidden);

    DataReader openInputStream() throws IOException;

    DataOutputStream openOutputStream() throws IOException;

    DataOutputStream openOutputStream(long offset) throws IOException;
}
