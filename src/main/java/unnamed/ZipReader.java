package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a ZIP archive from a stream entry by entry through the local headers: stored and deflated
 * entries; directory entries are skipped.
 */
public final class ZipReader {
	private final DataReader in;
	private int method;
	private int flags;
	private int size;
	private boolean pending;

	public ZipReader(InputStream inp) {
		in = DataReader.wrap(inp);
	}

	/** Returns the next file entry's name, or null after the last entry. */
	public final String readNextEntryName() throws IOException {
		while (true) {
			// Data of an entry that was never read is read and discarded, so the stream reaches
			// the next header.
			if (pending) {
				readEntry();
			}
			// Any first byte other than 'P' ends the listing.
			if (in.read() != 'P') {
				return null;
			}
			byte[] h = new byte[29];
			in.readFully(h, 0, 3);
			// local file header "PK\3\4"; the central directory follows the last entry
			if (h[0] != 'K' || h[1] != 3 || h[2] != 4) {
				return null;
			}
			in.readFully(h, 3, 26);
			// h lacks the leading 'P', so every index is one less than its header offset: flags at
			// 6, method at 8, compressed size at 18, name and extra lengths at 26 and 28.
			flags = le(h, 5, 2);
			method = le(h, 7, 2);
			// The compressed size, which only stored entries use.
			size = le(h, 17, 4);
			byte[] name = new byte[le(h, 25, 2)];
			in.readFully(name);
			in.readFully(new byte[le(h, 27, 2)]);
			pending = true;
			String s = MiscUtils.bytesToString(name, "UTF-8");
			// Names ending in '/' are directories; the next pass skips their data.
			if (!s.endsWith("/")) {
				return s;
			}
		}
	}

	/** Returns the data of the entry whose name was read last. */
	public final byte[] readEntry() throws IOException {
		pending = false;
		byte[] data;
		if (method == 8) {
			// Deflated data marks its own end, so the size field is not needed, even when a data
			// descriptor follows.
			data = new Inflater(in).inflate();
		} else if (method == 0 && (flags & 8) == 0) {
			// A stored entry with flag bit 3 has no size in its header, so it cannot be read.
			data = new byte[size];
			in.readFully(data);
		} else {
			throw new IOException("zip: unsupported method " + method);
		}
		// a data descriptor (crc, sizes), with or without its signature, follows the data
		if ((flags & 8) != 0) {
			byte[] d = new byte[4];
			in.readFully(d);
			// With the signature, 12 bytes remain (crc and two sizes); without it, the 4 bytes
			// just read were the crc, so 8 remain.
			in.readFully(new byte[le(d, 0, 4) == 0x08074b50 ? 12 : 8]);
		}
		return data;
	}

	public final void close() throws IOException {
		in.close();
	}

	/**
	 * Little-endian: the bytes 0x34 0x12 give 0x1234. Four bytes above 0x7FFFFFFF come out
	 * negative.
	 */
	private static int le(byte[] b, int off, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (b[off + i] & 0xFF);
		}
		return v;
	}
}
