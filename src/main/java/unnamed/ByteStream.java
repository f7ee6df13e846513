/*
 * Contract for opening a named stream and reading or writing byte ranges.
 */
package unnamed;

/**
 * Bidirectional byte stream.
 */
public interface ByteStream {

    ByteStream open(String name);

    int read(byte[] buffer, int offset, int length);

    void write(byte[] buffer, int offset, int length);

}
