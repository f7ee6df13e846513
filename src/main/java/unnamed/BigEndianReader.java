/*
 * Decodes big-endian primitives, zero-terminated strings and typed arrays from a byte range of a
 * shared buffer, moving one cursor forward. Every multi-byte read is built from readByte, so all
 * bounds checks go through the inclusive limit. readArray pops the stack and then uses size as the
 * byte length of the block it decodes, picking the element type from a type code. String arrays
 * are read recursively until exactly that many bytes are used.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class BigEndianReader {

	public final byte[] data;

	public int pos = 0;

	public int limit = -1;

	public final MessageElement element = new MessageElement(this);

	public int elementLength = -1;

	public int size = -1;

	public final Vector stack = new Vector();

	private boolean flag = false;

	public BigEndianReader(final byte[] bytes, final int offset, final int length) {
		data = bytes;
		pos = offset;
		// Example: offset 4 and length 10 give limit 13, the last index inside the range.
		limit = offset + length - 1;
	}

	public final Object readArray(byte type) {
		try {
			pop();
			// size is the block's byte length, not an element count; each case divides it by its
			// element width, so trailing bytes of an uneven size are left unread.
			int L = size;
			switch (type) {
				case -1:
					return null;
				case 0:
					boolean[] _bv = new boolean[L];
					for (int i = 0; i < L; ++i) {
						_bv[i] = (readByte() == 1);
					}
					return _bv;
				case 1:
				case 2:
					// limit is inclusive, so a block may end exactly on the last byte.
					if (pos + L > limit + 1) {
						throw new IOException("[ConvBEBReader.checkDataSize] unexpected end of file");
					}
					byte[] _ba = new byte[L];
					System.arraycopy(data, pos, _ba, 0, L);
					pos += L;
					return _ba;
				case 3:
					char[] _cv = new char[L / 2];
					for (int i = 0; i < _cv.length; ++i) {
						_cv[i] = (char) readShort();
					}
					return _cv;
				case 4:
					short[] _sv = new short[L / 2];
					for (int i = 0; i < _sv.length; ++i) {
						_sv[i] = readShort();
					}
					return _sv;
				case 5:
					int[] _iv2 = new int[L / 2];
					for (int i = 0; i < _iv2.length; ++i) {
						// Casting through char zero-extends, so bytes 0xFF,0xFF give 65535 rather
						// than -1.
						_iv2[i] = (char) readShort();
					}
					return _iv2;
				case 6:
					int[] _iv = new int[L / 4];
					for (int i = 0; i < _iv.length; ++i) {
						_iv[i] = readInt();
					}
					return _iv;
				case 7:
					long[] _lv = new long[L / 4];
					for (int i = 0; i < _lv.length; ++i) {
						_lv[i] = readInt() & 0xFFFFFFFFL;
					}
					return _lv;
				case 8:
					float[] _fv = new float[L / 4];
					for (int i = 0; i < _fv.length; ++i) {
						_fv[i] = Float.intBitsToFloat(readInt());
					}
					return _fv;
				case 9:
					double[] _dv = new double[L / 8];
					for (int i = 0; i < _dv.length; ++i) {
						_dv[i] = Double.longBitsToDouble(readLong());
					}
					return _dv;
				case 10:
				case 12:
				case 13:
					return readStrings(0, 0, false);
				case 11:
					return readStrings(0, 0, true);
				default:
					throw new Exception("bad array type - should be primitive");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final short readShort() throws IOException {
		// The high byte keeps its sign and the low byte is masked to 0..255, so bytes 0x12,0x34
		// give 0x1234 and 0xFF,0x80 give -128.
		return (short) (((short) readByte() << 8) | (0x00FF & readByte()));
	}

	public final int readInt() throws IOException {
		return (readShort() << 16) | (0x0000FFFF & readShort());
	}

	public final long readLong() throws IOException {
		return ((long) readInt() << 32) | (0xFFFFFFFFL & (long) readInt());
	}

	public final String readAsciiString() throws IOException {
		int startPos = pos;
		while (readByte() != 0) ;
		// pos now sits just past the terminator, which the minus one leaves out; a leading zero
		// yields an empty string.
		return new String(data, startPos, pos - startPos - 1, "US-ASCII");
	}

	private String[] readStrings(int argc, int len, boolean utf16) {
		try {
			// len counts bytes used so far; recursion stops when it equals size and allocates the
			// array on the way back, so each level stores its string at index argc. Example: size
			// 6 with ab\0cd\0 reaches len 3, then 6, and returns two strings.
			if (len == size) {
				return new String[argc];
			} else if (len > size) {
				throw new Exception("[ConvBEBReader.readStrings]");
			}
			String s;
			if (!utf16) {
				s = readAsciiString();
				len += s.length() + 1;
			} else {
				s = readUtf16String();
				len += 2 + s.length() * 2;
			}
			String[] _sv = readStrings(argc + 1, len, utf16);
			_sv[argc] = s;
			return _sv;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private String readUtf16String() throws IOException {
		int startPos = pos;
		// reads two-byte units until a zero unit is found
		while (true) {
			// A non-zero first byte cannot end the string, so its partner byte is skipped; a zero
			// first byte ends it only if the second byte is zero too.
			if (readByte() != 0) {
				pos++;
				continue;
			}
			if (readByte() == 0) {
				return new String(data, startPos, pos - startPos - 2, "UTF-16");
			}
		}
	}

	public final void pop() {
		stack.removeElementAt(stack.size() - 1);
	}

	public final byte readByte() throws IOException {
		if (pos <= limit) {
			return data[pos++];
		}
		throw new IOException("[ConvBEBReader.read] unexpected end of file");
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so no check runs; the RuntimeException return type only lets callers
		// write throw sneakyThrow(t).
		throw (T) thrown;
	}

}
