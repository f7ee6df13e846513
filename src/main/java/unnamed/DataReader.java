package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 Buffered DataInput implementation that wraps any InputStream with a 512-byte read-ahead buffer.
 The static wrap factory reuses a stream that already is a DataReader.
 */
public final class DataReader extends InputStream implements DataInput {
    private InputStream source;
    private byte[] buffer;

    /** Current read position within the buffer. */
    private int position;

    /** Number of valid bytes currently in the buffer. */
    private int limit;

    /**
     Wraps the given InputStream, reusing the instance if it's already a DataReader.
     * @param inStream the stream to read from
     * @return a DataReader wrapping the stream, the stream itself if already a DataReader, or null for a null stream
     */
    public static DataReader wrap(final InputStream inStream) {
        // Passing an existing DataReader back unchanged keeps its buffered bytes from being lost
        // behind a second buffer.
        if (inStream == null) {
            return null;
        }

        if (inStream instanceof DataReader) {
            return (DataReader) inStream;
        }

        return new DataReader(inStream);
    }

    /**
     Creates a buffered DataInput with a 512-byte read-ahead buffer.
     * @param inStream the Java stream to read from
     */
    private DataReader(final InputStream inStream) {
        buffer = new byte[512];

        source = inStream;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Checks whether buffered stream has any bytes
    // -----------------------------------------------------------------------------------------------------------------

    public final synchronized int available() throws IOException {
        // Counts buffered bytes plus what the source reports without blocking.
        return (limit - position) + source.available();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Closes buffered stream and underlying
    // -----------------------------------------------------------------------------------------------------------------

    public final void close() throws IOException {
        source.close();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Reads bytes from buffered stream
    // -----------------------------------------------------------------------------------------------------------------

    public final synchronized int read() throws EOFException {
        // Returns -1 at end of stream instead of throwing, unlike the DataInput readers.
        if (position >= limit) {
            fill(false, 0);
            if (position >= limit) {
                return -1;
            }
        }

        return buffer[position++] & 0xff;
    }

    public final int read(final byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final synchronized int read(final byte[] b, final int off, final int len) throws IOException {
        // Any negative operand or an overflowing off + len makes the OR negative. Example: off 10,
        // len 5, length 12 gives 12 - 15 = -3 and throws.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0) {
            return 0;
        }

        int n = 0;
        for (;;) {
            int nread = readBuffered(b, off + n, len - n);

            // -1 is returned only when nothing was read; otherwise the partial count is returned.
            if (nread <= 0) {
                return (n == 0) ? nread : n;
            }

            n += nread;
            if (n >= len) {
                return n;
            }

            // Reading continues only while the source reports bytes ready, so the call does not
            // block for the rest once some bytes were read.
            try {
                InputStream inStream = source;
                if ((inStream != null) && (inStream.available() > 0)) {
                    continue;
                }
            } catch (IOException ex) {
                final String text = "in read got " + ex;
                Logger.logError(text, ex);
            }

            return n;
        }
    }

    /**
     * Buffered bytes are skipped first. Example: 100 buffered and n = 300 moves the position by
     * 100 and asks the source to skip 200.
     */
    public final synchronized long skip(final long n) throws IOException {
        if (n <= 0) {
            return 0;
        }

        long avail = limit - position;
        if (avail <= 0) {
            return source.skip(n);
        }

        long count = (avail < n) ? avail : n;

        position = (int) (position + count);
        return count + ((count < n) ? source.skip(n - count) : 0);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Refills the buffer, keeping unread data when more bytes are needed
    // -----------------------------------------------------------------------------------------------------------------

    private void fill(final boolean throwOnEof, final int need) throws EOFException {
        // need is the number of bytes needed beyond the first, so a reader that wants k bytes
        // passes k - 1.
        int start = 0;
        int remain = 0;

        // copy unread data to the buffer front
        if ((need > 0) && ((limit - position) > 0)) {
            // Unread bytes are kept only when more are needed; with need 0 the buffer is empty
            // anyway.
            System.arraycopy(buffer, position, buffer, 0, limit - position);
            start = limit - position;
        }

        limit = start;
        position = 0;

        try {
            int space;
            int nread;

            // determine how much space could fill
            if ((space = source.available()) <= need) {
                // When the source reports too little, a blocking read asks for exactly the bytes
                // still missing after the kept ones. Otherwise the request is capped to the free
                // space after the kept bytes.
                space = need + 1 - start;
            } else if (space > (512 - start)) {
                space = 512 - start;
            }

            // The loop stops at the requested amount, at end of stream, or on a read returning 0.
            while (remain < space && (nread = source.read(buffer, start + remain, space - remain)) > 0) {
                remain += nread;
            }
        } catch (final IOException x) {
            // A read error is logged and treated like end of stream; bytes read before it are
            // kept.
            final String text = "fill: got " + x;
            Logger.logError(text, x);
        }

        limit += remain;

        // Throws when fewer than need + 1 bytes are buffered. Example: readInt passes need 3; with
        // 2 unread bytes kept, at least 2 more must arrive.
        if (throwOnEof && ((position + need) >= limit)) {
            throw new EOFException();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Buffered read of count bytes
    // -----------------------------------------------------------------------------------------------------------------

    private int readBuffered(final byte[] buf, final int offset, final int count) throws IOException {
        // Returns -1 only when the buffer is empty and the source is at its end.
        int available = limit - position;
        if (available <= 0) {
            // if the buffer is empty and count reaches the buffer size, read directly
            if (count >= 512) {
                return source.read(buf, offset, count);
            }

            // Smaller reads go through the buffer, so the rest of a 512-byte fill is kept for
            // later calls.
            fill(false, 0);
            available = limit - position;

            if (available <= 0) {
                return -1;
            }
        }

        // read as much as possible
        int n = (available < count) ? available : count;
        System.arraycopy(buffer, position, buf, offset, n);
        position += n;

        return n;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Reads exactly the requested number of bytes
    // -----------------------------------------------------------------------------------------------------------------

    public final void readFully(final byte[] buf) throws IOException {
        readFully(buf, 0, buf.length);
    }

    /** Reads exactly {@code count} bytes, throwing EOFException if the stream ends before the full count is read. */
    public final void readFully(final byte[] buf, final int offset, final int count) throws IOException {
        // Same sign test as read: any negative value or overflow of offset + count throws.
        if ((offset | count | offset + count | buf.length - (offset + count)) < 0) {
            throw new IndexOutOfBoundsException();
        }

        if (count == 0) {
            return;
        }

        int n = 0;
        do {
            int nread = readBuffered(buf, offset + n, count - n);
            // Bytes copied before the end stay in buf even though EOFException is thrown.
            if (nread <= 0) {
                throw new EOFException();
            }

            n += nread;
        } while (n < count);
    }

    public final int skipBytes(final int n) throws IOException {
        return (int) skip(n);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Readers for Data types
    // -----------------------------------------------------------------------------------------------------------------

    public final boolean readBoolean() throws EOFException {
        // Unlike read(), reaching the end throws EOFException.
        if (position >= limit) {
            fill(true, 0);
        }

        return (buffer[position++] & 0xff) != 0;
    }

    public final byte readByte() throws EOFException {
        if (position >= limit) {
            fill(true, 0);
        }

        return buffer[position++];
    }

    public final int readUnsignedByte() throws EOFException {
        if (position >= limit) {
            fill(true, 0);
        }

        return buffer[position++] & 0xff;
    }

    public final short readShort() throws EOFException {
        // Bounds check: ensure at least 2 bytes remain
        if (position + 1 >= limit) {
            // position + 1 >= limit means fewer than 2 bytes remain; the multi-byte readers use
            // the same test with their size minus 1.
            fill(true, 1);
        }

        // Big-endian: first byte is most significant
        byte[] buf = buffer;
        // The sign of the high byte is kept, so the result is a signed 16-bit value.
        return (short) ((buf[position++] << 8) | (buf[position++] & 0xff));
    }

    public final int readUnsignedShort() throws EOFException {
        if (position + 1 >= limit) {
            fill(true, 1);
        }

        byte[] buf = buffer;
        return ((buf[position++] & 0xff) << 8) | (buf[position++] & 0xff);
    }

    public final char readChar() throws EOFException {
        if (position + 1 >= limit) {
            fill(true, 1);
        }

        byte[] buf = buffer;
        // The cast to char keeps only the low 16 bits, so the sign of the high byte does not carry
        // over.
        return (char) ((buf[position++] << 8) | (buf[position++] & 0xff));
    }

    public final int readInt() throws EOFException {
        // Ensure at least sizeof(int) bytes remain in buffer
        if (position + 3 >= limit) {
            fill(true, 3);
        }

        byte[] buf = buffer;
        return ((buf[position++] & 0xff) << 24) | ((buf[position++] & 0xff) << 16)
                | ((buf[position++] & 0xff) << 8) | (buf[position++] & 0xff);

    }

    public final long readLong() throws EOFException {
        if (position + 7 >= limit) {
            fill(true, 7);
        }

        byte[] buf = buffer;
        return ((long) (buf[position++] & 0xff) << 56) | ((long) (buf[position++] & 0xff) << 48)
                | ((long) (buf[position++] & 0xff) << 40) | ((long) (buf[position++] & 0xff) << 32)
                | ((long) (buf[position++] & 0xff) << 24) | ((long) (buf[position++] & 0xff) << 16)
                | ((long) (buf[position++] & 0xff) << 8) | (buf[position++] & 0xff);
    }

    public final float readFloat() throws EOFException {
        if (position + 3 >= limit) {
            fill(true, 3);
        }

        byte[] buf = buffer;
        int bits = ((buf[position++] & 0xff) << 24) | ((buf[position++] & 0xff) << 16)
                | ((buf[position++] & 0xff) << 8) | (buf[position++] & 0xff);

        return Float.intBitsToFloat(bits);
    }

    public final double readDouble() throws EOFException {
        if (position + 7 >= limit) {
            fill(true, 7);
        }

        byte[] buf = buffer;
        long bits = ((long) (buf[position++] & 0xff) << 56) | ((long) (buf[position++] & 0xff) << 48)
                | ((long) (buf[position++] & 0xff) << 40) | ((long) (buf[position++] & 0xff) << 32)
                | ((long) (buf[position++] & 0xff) << 24) | ((long) (buf[position++] & 0xff) << 16)
                | ((long) (buf[position++] & 0xff) << 8) | (buf[position++] & 0xff);

        return Double.longBitsToDouble(bits);
    }

    public final String readUTF() throws IOException {
        // Reads a 2-byte length followed by modified UTF-8 through this reader's own buffer.
        return DataInputStream.readUTF(this);
    }

    /** Java SE's DataInput asks for this; CLDC's has no readLine. Reads bytes up to a line end. */
    public final String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c = read();
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
            c = read();
        }
        return sb.toString();
    }
}
