package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents JSON-like data as one base type that holds the shared NULL, TRUE and FALSE instances,
 * while the static factories build numbers, strings, byte arrays, arrays and pairs from
 * subclasses. Base accessors return neutral defaults, so any value can be read without type
 * checks. writeTo produces a compact binary form and shares one Hashtable of string ids across a
 * write. readFrom decodes one-byte tags recursively and keeps a RingList of the strings read so
 * far for back-references.
 */
public class Value {

	private static Value[] EMPTY_ARRAY = new Value[0];
	public static final Value NULL = new Value();
	private static Value EMPTY_STRING = new JsonValue("");

	static {
		new LongValue(0L);
		new LongValue(1L);
		new LongValue(2L);
		new LongValue(3L);
	}

	/**
	 * TRUE and FALSE are told apart only by identity, and equals, hashCode, toString and the
	 * writers all depend on that.
	 */
	public static final Value FALSE = new Value();
	public static final Value TRUE = new Value();

	public static Value fromBoolean(boolean bool) {return bool ? TRUE : FALSE;}

	public static Value fromInt(int value) {return new LongValue(value);}

	public static Value fromLong(long value) {return new LongValue(value);}

	public static Value fromFloat(float value) {return new FloatValue(value);}

	public static Value fromString(String value) {return value == null ? NULL : new JsonValue(value);}

	public static Value fromBytes(byte[] value) {return value == null ? NULL : new JsonValue(value);}

	public static Value orNull(Value v) {return v == null ? NULL : v;}

	/**
	 * Null entries are replaced by NULL in the caller's own array before it is passed to
	 * JsonValue; a null array gives a new empty array.
	 */
	public static Value fromValues(Value[] values) {
		if (values == null) {
			return newArray();
		} else {
			for (int i = 0; i < values.length; i++) {
				values[i] = orNull(values[i]);
			}
			return new JsonValue(values);
		}
	}

	public static Value newArray() {return new JsonValue(new Value[0]);}

	public static Value fromTable(RingList table) {
		if (table != null) {
			Value[] values = new Value[table.size];
			// Each of the table's size slots is read by index, and an empty slot becomes NULL.
			for (int i = table.size - 1; i >= 0; i--) {
				Value value = (Value) table.get(i);
				values[i] = orNull(value);
			}
			return new JsonValue(values);
		} else {
			return newArray();
		}
	}

	public static Value pairWith(String name, Value value) {return pair(fromString(name), orNull(value));}

	public static Value pairWithString(String name, String value) {return pair(fromString(name),
			fromString(value));}

	public static Value pair(Value name, Value value) {return new KeyValuePair(orNull(name),
			orNull(value));}

	Value() {}

	public int getType() {return (this == FALSE || this == TRUE) ? 1 : 0;}

	public final boolean isNull() {return (this == NULL);}

	public boolean isNumber() {return false;}

	public boolean isString() {return false;}

	public boolean isTrue() {return (this == TRUE);}

	public int asInt() {return 0;}

	public long asLong() {return 0;}

	public float asFloat() {return 0;}

	public String toString() {return (this == TRUE ? "true" : (this == FALSE ? "false" : ""));}

	public byte[] asBytes() {return null;}

	public int size() {return 0;}

	public int indexOfKey(String value) {return -1;}

	public int indexOfValue(Value value) {return -1;}

	public Value getByKey(String value) {return NULL;}

	public Value getByValue(Value value) {return NULL;}

	public Value getAt(int index) {return NULL;}

	public Value append(Value value) {return this;}

	public final Value addPair(String name, String value) {
		append(new KeyValuePair(fromString(name), fromString(value)));
		return this;
	}

	public void put(Value name, Value value) {}

	public void set(int index, Value value) {}

	public Value remove(Value value) {return null;}

	public Value removeAt(int index) {return null;}

	public int hashCode() {return (this == TRUE ? 17 : (this == FALSE ? 11 : 31));}

	public boolean equals(Object o) {return this == o;}

	public Value copy(boolean deep) {return this;}

	/**
	 * Any IOException during writing is swallowed and leaves the result null.
	 */
	public final byte[] toBytes() {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			writeTo(dos, new Hashtable());
			bytes = os.toByteArray();
			dos.close();
			os.close();
		} catch (IOException e) {
		}
		;
		return bytes;
	}

	public final void write(DataOutput dos) throws IOException {writeTo(dos, new Hashtable());}

	/**
	 * Writes a single tag byte for each of the three singletons; any other base instance writes
	 * nothing here.
	 */
	public void writeTo(DataOutput dos, Hashtable refs) throws IOException {
		if (this == NULL) {
			dos.writeByte('n');
			return;
		}

		if (this == FALSE) {
			dos.writeByte('f');
			return;
		}

		if (this == TRUE) {
			dos.writeByte('t');
			return;
		}
	}

	public final String toText() {
		StringBuffer sb = new StringBuffer();
		appendTo(sb);
		return sb.toString();
	}

	public void appendTo(StringBuffer sb) {
		if (this == NULL) {
			sb.append("null");
			return;
		}

		if (this == FALSE) {
			sb.append("false");
			return;
		}

		if (this == TRUE) {
			sb.append("true");
			return;
		}
	}

	public static Value parseJson(String text) throws IOException {
		if (text != null) {
			JsonParser jp = new JsonParser(text);
			Hashtable refs = new Hashtable();
			// The first non-blank character is peeked and then pushed back, so the object or array
			// parser starts on its own bracket.
			char c = jp.nextClean();
			jp.back();
			if (c == '{') {
				return JsonParser.parseObject(jp, refs);
			} else if (c == '[') {
				return JsonParser.parseArray(jp, refs);
			}
			throw new IOException("JSON string should start either with [ or {");
		}
		return Value.NULL;
	}

	public static Value readFrom(DataInput dis) throws IOException {
		return readValue(dis, new RingList());
	}


	private static Value readValue(DataInput dis, RingList refs) throws IOException {
		// Every value begins with one unsigned tag byte: fixed-width numbers follow it directly,
		// strings and containers carry a length whose width the tag decides, and bytes of 128 and
		// above are the value themselves.
		int c = dis.readUnsignedByte();
		switch (c) {
			case -1:
				throw new EOFException();
			case 'c':
				return fromInt(dis.readShort());
			case 'C':
				int len = dis.readInt();
				if (len < 0) throw new EOFException();
				// Strings read here are appended to refs, so a string's position in refs is the id
				// a later back-reference tag names.
				Value sc = fromString((len == 0) ? "" : readChars(dis, len));
				refs.add(sc);
				return sc;
			case 'j':
				return fromLong(dis.readLong());
			case 'd':
				return fromFloat((float) dis.readDouble());
			case 'i':
				return fromInt(dis.readInt());
			case 'z':
				return Value.EMPTY_STRING;
			case 'n':
				return NULL;
			case 't':
				return TRUE;
			case 'f':
				return FALSE;
			case 'b':
				return fromInt(dis.readByte());
			case ']':
				// Back-references index refs with a 2-byte id here, a 4-byte id for '}' and a
				// 1-byte id for ')'.
				int tid = dis.readUnsignedShort();
				if (tid == -1) throw new EOFException();
				return (Value) refs.get(tid);
			case '}':
				int did = dis.readInt();
				if (did == -1) throw new EOFException();
				return (Value) refs.get(did);
			case ')':
				int rid = dis.readUnsignedByte();
				if (rid == -1) throw new EOFException();
				return (Value) refs.get(rid);
			case 'S':
				int len0 = dis.readUnsignedShort();
				Value sd = fromString((len0 == 0) ? "" : readChars(dis, len0));
				refs.add(sd);
				return sd;
			case 's':
				int len1 = dis.readUnsignedByte();
				Value ss = fromString((len1 == 0) ? "" : readChars(dis, len1));
				refs.add(ss);
				return ss;
			case 'p':
				// Java evaluates arguments left to right, so the key is always read before the
				// value.
				return new KeyValuePair(readValue(dis, refs), readValue(dis, refs));
			case '(':
				// Arrays use a 1-byte length for '(', 2 bytes for '[' and 4 bytes for '{', and
				// their elements are read recursively with the same refs.
				int length1 = dis.readUnsignedByte();
				Value[] values1 = new Value[length1];
				for (int i = 0; i < length1; i++) {
					values1[i] = (readValue(dis, refs));
				}
				return new JsonValue(values1);
			case '[':
				int length0 = dis.readUnsignedShort();
				Value[] values0 = new Value[length0];
				for (int i = 0; i < length0; i++) {
					values0[i] = (readValue(dis, refs));
				}
				return new JsonValue(values0);
			case '{':
				int length = dis.readInt();
				if (length < 0) throw new EOFException();
				// Elements are gathered in a Vector and copied out afterwards, so the array is not
				// sized up front from the 4-byte count.
				Vector list = new Vector();
				for (int i = 0; i < length; i++) {
					list.addElement(readValue(dis, refs));
				}
				Value[] values = new Value[list.size()];
				list.copyInto(values);
				return new JsonValue(values);
			case 'B':
				int l2 = dis.readInt();
				if (l2 < 0) throw new EOFException();
				byte[] bytes = readBytes(dis, l2);
				return new JsonValue(bytes);
			case 'O':
				// The empty array reuses the EMPTY_ARRAY instance.
				return new JsonValue(EMPTY_ARRAY);
		}

		// Example: tag byte 200 decodes as 8, and 128 decodes as -64.
		if (c >= 128) {
			// codes 128..255 hold small ints -64..63 inline
			return fromInt(c - 192);
		}

		throw new IOException("Corrupted serialization");
	}


	/**
	 * A string seen for the first time gets an id equal to the number already recorded, and false
	 * is returned so the caller writes it in full. A repeat writes the smallest tag that fits its
	 * id, ')' up to 255, ']' up to 65535 and '}' beyond that, and returns true. Example: id 300
	 * writes ']' followed by 0x012C.
	 */
	protected static boolean writeReference(DataOutput dos, Hashtable refs, String value) throws IOException {
		Integer id = (Integer) refs.get(value);
		if (id == null) {
			refs.put(value, new Integer(refs.size()));
			return false;
		}
		int i = id.intValue();
		if (i <= 0xFF) {
			dos.writeByte(')');
			dos.writeByte(i);
		} else if (i <= 0xFFFF) {
			dos.writeByte(']');
			dos.writeShort(i);
		} else {
			dos.writeByte('}');
			dos.writeInt(i);
		}
		return true;
	}

	/**
	 * Characters below 0xFF take one byte. All others, including 0xFF itself, take the marker byte
	 * 0xFF followed by the 2-byte char, so the byte count can exceed the string length.
	 */
	private static void writeChars(DataOutput dis, String v) throws IOException {
		int length = v.length();
		for (int i = 0; i < length; i++) {
			char c = v.charAt(i);
			if (c >= 0xFF) {
				dis.writeByte(0xFF);
				dis.writeChar(c);
			} else {
				dis.writeByte((byte) c);
			}
		}
	}

	private static byte[] readBytes(DataInput dis, int length) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The buffer is capped at 4096 bytes and the output grows as data arrives, so a large
		// declared length is not allocated up front. Example: a length of 10000 is read in chunks
		// of 4096, 4096 and 1808.
		byte[] buf = new byte[Math.min(length, 4096)];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, buf.length);
			dis.readFully(buf, 0, n);
			bos.write(buf, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	private static String readChars(DataInput dis, int length) throws IOException {
		StringBuffer sb = new StringBuffer(Math.min(length, 4096));
		// length counts characters, not bytes: a 0xFF byte is followed by a 2-byte char, so char
		// 0x100 is read from FF 01 00 as one character.
		for (int i = 0; i < length; i++) {
			int c = dis.readUnsignedByte();
			if (c == 0xFF) {
				sb.append(dis.readChar());
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the one-byte length read by the 's' tag, then the escaped characters.
	 */
	protected static void writeString8(DataOutput dos, String value) throws IOException {
		int len = value.length();
		if (len > 255) len = 255;
		dos.writeByte(len);
		writeChars(dos, value);
	}

	/**
	 * Writes the two-byte length read by the 'S' tag, then the escaped characters.
	 */
	protected static void writeString16(DataOutput dos, String value) throws IOException {
		int len = value.length();
		if (len > 65535) len = 65535;
		dos.writeShort(len);
		writeChars(dos, value);
	}

	/**
	 * Writes the four-byte length read by the 'C' tag, then the escaped characters.
	 */
	protected static void writeString32(DataOutput dos, String value) throws IOException {
		dos.writeInt(value.length());
		writeChars(dos, value);
	}

}
