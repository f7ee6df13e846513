/*
 * Holds a long as a script value. It writes the value in the fewest bytes its range allows.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Long value; it reports itself as a number kind, and truthiness means nonzero.
 */
public final class  LongValue extends Value {
    private long value = 0;

    LongValue(long value) {
        this.value = value;
    }

    public final int getType() {
        // Type code 2 is what this value reports.
        return 2;
    }

    public final boolean isNumber() {
        return true;
    }

    public final boolean isTrue() {
        return value == 0x0 ? false : true;
    }

    public final int asInt() {
        return (int) value;
    }

    public final long asLong() {
        return value;
    }

    public final float asFloat() {
        return value;
    }

    public final String toString() {
        return String.valueOf(value);
    }

    public final int hashCode() {
        // Only the low 32 bits are used. Equal longs still give equal hashes, so this agrees with
        // equals.
        return (int) value;
    }

    public final boolean equals(Object other) {
        if(this == other) {
            return  true;
        }
        // Only another LongValue can be equal, whatever its numeric value.
        if(!(other instanceof LongValue)) {
            return  false;
        }
        LongValue that = (LongValue)other;
        if(asLong() == that.asLong()) {
            return true;
        }
        return false;
    }

    // smallest encoding that holds the value
    public final void writeTo(DataOutput output, Hashtable addr) throws IOException {
        long l = this.value;
        // Values from -64 to 63 fit in one byte. For example, 5 writes 0xC5 and -1 writes 0xBF.
        if (-64L <= l && l <= 63L)           { output.writeByte((byte) (0xC0 + (int) l));   return; }
        // Otherwise a tag byte comes first, followed by 1, 2, 4 or 8 bytes. For example, 100
        // writes 0x62 then 0x64, and 1000 writes 0x63 then a short.
        if (-128L <= l && l <= 127L)         { output.writeByte(0x62); output.writeByte((byte) l); return; }
        if (-32768L <= l && l <= 32767L)     { output.writeByte(0x63); output.writeShort((short) l); return; }
        if (-2147483648L <= l && l <= 2147483647L) { output.writeByte(0x69); output.writeInt((int) l); return; }
        output.writeByte(0x6A); output.writeLong(l);
    }

    public final void appendTo(StringBuffer buffer) {
        buffer.append(value);
    }

}
