/*
 * Two-element JSON value holding a key at index 0 and a value at index 1, printed as "key=value".
 */
package unnamed;

public final class KeyValuePair extends JsonValue {

    KeyValuePair(final Value key, final Value value) {
        this.value = new Value[] {key, value};
    }

    public final int getType() {
        return 6;
    }

    public final String toString() {
        return getAt(0) + "=" + getAt(1);
    }

    public final int size() {
        return 2;
    }

    /**
     * XOR gives a pair and its swap the same hash, e.g. a=b and b=a, while equals still tells them
     * apart by position.
     */
    public final int hashCode() {
        return getAt(0).hashCode() ^ getAt(1).hashCode();
    }

    public final boolean equals(final Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof KeyValuePair)) return false;
        final KeyValuePair that = (KeyValuePair) obj;
        return (getAt(0).equals(that.getAt(0)) &&
                getAt(1).equals(that.getAt(1)));
    }

    /**
     * Only a key whose getType is 4 can match; any other key returns -1.
     */
    public final int indexOfKey(final String key) {
        final Value jvalue = getAt(0);
        // Returns 0 when the key's text equals the argument exactly, case included.
        if (jvalue.getType() == 4 && jvalue.toString().equals(key)) return 0;
        return -1;
    }

    public final int indexOfValue(final Value value) {
        if (getAt(0).equals(value)) return 0;
        return -1;
    }

}
