/*
 * inflate reads each block header and sends the block to stored, to codes with the fixed tables,
 * or to dynamic, which first decodes its own tables. Every path reads through bits, which keeps
 * the unused bits of the last byte, and appends to the growing out buffer that back-references
 * copy from.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * DEFLATE (RFC 1951) decoder for ZipReader and GzipInflater, since CLDC has no java.util.zip. It
 * reads the stream one byte at a time as bits are needed, so nothing past the final block is taken
 * from the stream.
 */
final class Inflater {
	private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
			35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
	private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
			4, 4, 4, 4, 5, 5, 5, 5, 0};
	private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257,
			385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
	private static final int[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9,
			9, 10, 10, 11, 11, 12, 12, 13, 13};
	private static final int[] CLEN_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1,
			15};

	private final InputStream in;
	private int bitBuf;
	private int bitCount;
	private byte[] out = new byte[4096];
	private int outLen;

	Inflater(InputStream in) {
		this.in = in;
	}

	/** Decodes blocks up to and including the final one and returns the bytes. */
	final byte[] inflate() throws IOException {
		int last;
		do {
			last = bits(1);
			int type = bits(2);
			if (type == 0) {
				stored();
			} else if (type == 1) {
				// Fixed code lengths: literals 0-143 take 8 bits, 144-255 take 9, 256-279 take 7
				// and 280-287 take 8. The 30 distance codes all take 5 bits and are packed after
				// them in the same array.
				int[] lengths = new int[288 + 30];
				for (int i = 0; i < 288; i++) {
					lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
				}
				for (int i = 0; i < 30; i++) {
					lengths[288 + i] = 5;
				}
				codes(new Huffman(lengths, 0, 288), new Huffman(lengths, 288, 30));
			} else if (type == 2) {
				dynamic();
			} else {
				throw new IOException("inflate: bad block type");
			}
		} while (last == 0);
		byte[] result = new byte[outLen];
		System.arraycopy(out, 0, result, 0, outLen);
		return result;
	}

	private int bits(int n) throws IOException {
		while (bitCount < n) {
			int b = in.read();
			if (b < 0) {
				throw new EOFException("inflate: unexpected end");
			}
			// Bits are taken least significant first, so a new byte goes above the bits still
			// held. With 3 bits left, a new byte fills bits 3 to 10.
			bitBuf |= b << bitCount;
			bitCount += 8;
		}
		int v = bitBuf & ((1 << n) - 1);
		bitBuf >>>= n;
		bitCount -= n;
		return v;
	}

	private void put(int b) {
		if (outLen == out.length) {
			byte[] n = new byte[out.length * 2];
			System.arraycopy(out, 0, n, 0, outLen);
			out = n;
		}
		out[outLen++] = (byte) b;
	}

	private void stored() throws IOException {
		// A stored block starts on a byte boundary, so the bits left in the current byte are
		// dropped. The 16-bit length is followed by its ones' complement.
		bitBuf = 0;
		bitCount = 0;
		int len = bits(16);
		if ((bits(16) ^ 0xFFFF) != len) {
			throw new IOException("inflate: bad stored length");
		}
		for (int i = 0; i < len; i++) {
			put(bits(8));
		}
	}

	private void dynamic() throws IOException {
		int nlen = bits(5) + 257;
		int ndist = bits(5) + 1;
		int ncode = bits(4) + 4;
		int[] lengths = new int[19];
		// Code-length code lengths arrive in CLEN_ORDER; those not sent stay 0, which marks the
		// symbol unused.
		for (int i = 0; i < ncode; i++) {
			lengths[CLEN_ORDER[i]] = bits(3);
		}
		Huffman lencode = new Huffman(lengths, 0, 19);
		lengths = new int[nlen + ndist];
		for (int i = 0; i < nlen + ndist; ) {
			int sym = lencode.decode(this);
			if (sym < 16) {
				lengths[i++] = sym;
				continue;
			}
			int len = 0;
			int repeat;
			if (sym == 16) {
				if (i == 0) {
					throw new IOException("inflate: repeat with no first length");
				}
				// Symbol 16 repeats the previous length 3-6 times, while 17 and 18 repeat zero
				// 3-10 and 11-138 times because len stays 0.
				len = lengths[i - 1];
				repeat = 3 + bits(2);
			} else if (sym == 17) {
				repeat = 3 + bits(3);
			} else {
				repeat = 11 + bits(7);
			}
			if (i + repeat > nlen + ndist) {
				throw new IOException("inflate: too many lengths");
			}
			while (repeat-- > 0) {
				lengths[i++] = len;
			}
		}
		codes(new Huffman(lengths, 0, nlen), new Huffman(lengths, nlen, ndist));
	}

	private void codes(Huffman lencode, Huffman distcode) throws IOException {
		while (true) {
			int sym = lencode.decode(this);
			if (sym < 256) {
				put(sym);
			} else if (sym == 256) {
				return;
			} else {
				sym -= 257;
				if (sym >= 29) {
					throw new IOException("inflate: bad length code");
				}
				int len = LENGTH_BASE[sym] + bits(LENGTH_EXTRA[sym]);
				int dsym = distcode.decode(this);
				if (dsym >= 30) {
					throw new IOException("inflate: bad distance code");
				}
				int dist = DIST_BASE[dsym] + bits(DIST_EXTRA[dsym]);
				// A distance may be smaller than the length: dist 1 with len 5 repeats the last
				// byte five times. That works because the byte-by-byte copy reads bytes it has
				// just written.
				if (dist > outLen) {
					throw new IOException("inflate: distance too far back");
				}
				while (len-- > 0) {
					put(out[outLen - dist]);
				}
			}
		}
	}

	/** Canonical Huffman code given by code lengths, decoded one bit at a time. */
	private static final class Huffman {
		private final int[] count = new int[16];
		private final int[] symbol;

		Huffman(int[] lengths, int offset, int n) {
			symbol = new int[n];
			for (int i = 0; i < n; i++) {
				count[lengths[offset + i]]++;
			}
			int[] offs = new int[16];
			// offs[len] becomes the index in symbol where codes of that length start. Symbols are
			// grouped by length and kept in ascending order within each length, as canonical codes
			// require; length 0 is skipped.
			for (int len = 1; len < 15; len++) {
				offs[len + 1] = offs[len] + count[len];
			}
			for (int i = 0; i < n; i++) {
				if (lengths[offset + i] != 0) {
					symbol[offs[lengths[offset + i]]++] = i;
				}
			}
		}

		int decode(Inflater inf) throws IOException {
			int code = 0;
			int first = 0;
			int index = 0;
			for (int len = 1; len < 16; len++) {
				code |= inf.bits(1);
				int cnt = count[len];
				// Codes of length len run from first to first+cnt-1, so code - cnt < first means
				// the code falls in that range. index is where that range starts in symbol.
				if (code - cnt < first) {
					return symbol[index + (code - first)];
				}
				index += cnt;
				first = (first + cnt) << 1;
				code <<= 1;
			}
			throw new IOException("inflate: bad code");
		}
	}
}
