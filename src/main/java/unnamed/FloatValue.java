package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Float value; like LongValue it reports itself as a number kind, and truthiness means nonzero.
 */
public final class FloatValue extends Value {
    private float value;

    FloatValue(float value) {
        this.value = value;
    }

    public final int getType() {
        return 3;
    }

    public final boolean isNumber() {
        return true;
    }

    public final boolean isTrue() {
        return value != 0;
    }

    public final int asInt() {
        // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        return (int) value;
    }

    public final long asLong() {
        return (long) value;
    }

    public final float asFloat() {
        return value;
    }

    public final String toString() {
        return String.valueOf(value);
    }

    public final int hashCode() {
        return Float.floatToIntBits(value);
    }

    public final boolean equals(Object other) {
        // Only another FloatValue can be equal. A different Value kind holding the same number is
        // not.
        return other instanceof FloatValue && ((FloatValue) other).value == value;
    }

    // Value.readValue reads tag 'd' as a double and narrows it back to float.
    public final void writeTo(DataOutput output, Hashtable addr) throws IOException {
        output.writeByte('d');
        output.writeDouble(value);
    }

    public final void appendTo(StringBuffer buffer) {
        buffer.append(value);
    }

}
