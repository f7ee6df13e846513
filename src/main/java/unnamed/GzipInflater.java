/*
 * Checks the magic bytes and the deflate method, skips the optional header fields that the flag
 * byte selects, then hands the remaining bytes to Inflater.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Unpacks gzip (RFC 1952) bytes: skips the member header and inflates the deflate data.
 */
public final class GzipInflater {
	private final byte[] data;

	public GzipInflater(byte[] data) {
		this.data = data;
	}

	public final byte[] inflate() throws IOException {
		if (data.length < 18 || (data[0] & 0xFF) != 0x1F || (data[1] & 0xFF) != 0x8B || data[2] != 8) {
			throw new IOException("gzip: bad header");
		}
		int flags = data[3];
		int pos = 10;
		if ((flags & 4) != 0) {
			pos += 2 + ((data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8);
		}
		if ((flags & 8) != 0) {
			while (data[pos++] != 0) ;
		}
		if ((flags & 16) != 0) {
			while (data[pos++] != 0) ;
		}
		if ((flags & 2) != 0) {
			pos += 2;
		}
		// Inflater stops after the final block, so the 8-byte CRC and size trailer after the
		// deflate data is left unread.
		return new Inflater(new ByteArrayInputStream(data, pos, data.length - pos)).inflate();
	}
}
