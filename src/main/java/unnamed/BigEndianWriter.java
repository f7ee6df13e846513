package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Writing side of BigEndianReader. An element is a 4-byte length (type byte, name with its zero
 * byte and payload), the type byte, the ASCII name ending in a zero byte, then the payload; a zero
 * length word closes a struct or array group.
 */
public final class BigEndianWriter {

	public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/** Type of the last element header written, -2 after a group was closed. */
	public byte lastType = -2;

	private final Vector tags = new Vector();

	/** Payload size of a fixed-width element type; 0 for the others. */
	public static int typeSize(byte type) {
		// Types 0-2 take one byte, 3-5 two, 6-8 four and 9 eight. Other types take their size
		// through writeTaggedSized.
		switch (type) {
			case 0:
			case 1:
			case 2:
				return 1;
			case 3:
			case 4:
			case 5:
				return 2;
			case 6:
			case 7:
			case 8:
				return 4;
			case 9:
				return 8;
		}
		return 0;
	}

	/** Bytes that writeCString takes for all the strings, zero bytes included. */
	public static int totalStringLength(String[] a) {
		int n = 0;
		if (a != null) {
			for (int i = 0; i < a.length; i++) {
				n += a[i].length() + 1;
			}
		}
		return n;
	}

	/** Header of a fixed-width element; its payload follows. */
	public final void writeTagged(byte type, String name) {
		writeTaggedSized(type, name, typeSize(type));
	}

	public final void writeTaggedSized(byte type, String name, int size) {
		// The length counts the type byte, the name, its zero byte and the payload, but not the
		// length word itself. For example, type 6 named "id" gives 1 + 2 + 1 + 4 = 8.
		writeInt(1 + name.length() + 1 + size);
		writeRawByte(type);
		writeCString(name);
		lastType = type;
	}

	/** Header of a primitive array: type 16, the name, the element type, then size bytes of data. */
	public final void writeArrayHeader(String name, byte elementType, int size) {
		// The element-type byte belongs to the payload, hence 1 + size.
		writeTaggedSized((byte) 16, name, 1 + size);
		writeRawByte(elementType);
	}

	/** Opens a struct (type 14); its elements follow and a zero word closes it. */
	public final void openStruct(String name) {
		// Size 0 means the header's length covers only the type and the name. The members and the
		// closing zero word are not counted.
		writeTaggedSized((byte) 14, name, 0);
		pushTag((byte) 14);
	}

	/** Opens a struct reference (type 15). */
	public final void openStructReference(String name) {
		writeTaggedSized((byte) 15, name, 0);
		pushTag((byte) 15);
	}

	public final void checkGroupType(byte type) {
		if (!MessageElement.isValidType(type)) {
			throw new IllegalArgumentException("[BigEndianWriter] bad group type " + type);
		}
	}

	public final void pushTag(byte type) {
		tags.addElement(new Byte(type));
	}

	/** Closes the innermost group, which must be of the given type unless that is -1. */
	public final void popTag(byte type) {
		if (tags.size() == 0) {
			throw new IllegalStateException("[BigEndianWriter] no open group");
		}
		byte top = ((Byte) tags.lastElement()).byteValue();
		// -1 skips the type check and closes whatever group is innermost.
		if (type != -1 && top != type) {
			throw new IllegalStateException("[BigEndianWriter] open group is " + top + ", not " + type);
		}
		tags.removeElementAt(tags.size() - 1);
	}

	public final void writeRawByte(byte b) {
		buffer.write(b);
	}

	public final void writeByte(int b) {
		buffer.write(b);
	}

	public final void writeChar(char c) {
		// High byte first. ByteArrayOutputStream.write keeps only the low 8 bits of its int.
		buffer.write(c >> 8);
		buffer.write(c);
	}

	public final void writeUShort(int v) {
		writeChar((char) v);
	}

	public final void writeInt(int v) {
		// Upper half, then lower half, giving four bytes big-endian. For example, 0x01020304 gives
		// 01 02 03 04.
		writeChar((char) (v >>> 16));
		writeChar((char) v);
	}

	/** An unsigned 32-bit word: the low 32 bits of the value. */
	public final void writeULong(long v) {
		writeInt((int) v);
	}

	public final void writeFloat(float f) {
		writeInt(Float.floatToIntBits(f));
	}

	public final void writeDouble(double d) {
		long v = Double.doubleToLongBits(d);
		writeInt((int) (v >>> 32));
		writeInt((int) v);
	}

	/** One byte per char, then a zero byte. */
	public final void writeCString(String s) {
		for (int i = 0; i < s.length(); i++) {
			// Each char is cut to its low byte, so only chars up to 255 come through unchanged.
			// totalStringLength counts one byte per char on the same basis.
			buffer.write(s.charAt(i));
		}
		buffer.write(0);
	}

	/** UTF-16 big-endian units, then a zero unit. */
	public final void writeCharsWithNull(String s) {
		for (int i = 0; i < s.length(); i++) {
			writeChar(s.charAt(i));
		}
		writeChar((char) 0);
	}
}
