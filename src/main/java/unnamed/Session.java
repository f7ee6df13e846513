package unnamed;

import java.io.DataOutputStream;

/**
 * An open entry with attributes, size control, child lookup and data output streams, either from
 * the start or from a given offset.
 */
public interface Session {
    boolean isOpen();

    void flush();

    String getName();

    String getPath();

    void close3();

    void reset();

    void delete();

    void setName(String p1);

    boolean isReadOnly();

    boolean isHidden();

    boolean isEmpty();

    void setReadOnly(boolean p1);

    long getSize();

    void setSize(long p1);

    RingList getRoot();

    RingList getEntry(String p1, boolean p2);

    DataReader getSink();

    DataOutputStream openOutput();

    DataOutputStream openOutputAt(long p1);
}
