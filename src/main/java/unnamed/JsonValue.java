package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;

public class JsonValue extends Value 
{
// Fields

  protected Object value;

// Constructors

  JsonValue() {
  }

  JsonValue(byte[] bytes) {
    value = bytes;
  }

  JsonValue(Value[] values) {
    value = values;
  }

  JsonValue(String str) {
    value = str;
  }

// Properties

  public int getType() {
    // The kind code follows the held object: 4 for a String, 7 for a byte array, 5 otherwise, so
    // the no-argument constructor also reports 5 and every cast to Value[] on that path would fail
    // on a null value.
    return (value instanceof String) ? 4 : (value instanceof byte[]) ? 7 : 5; 
  }
  public final boolean isString() {
    // True only for a String value, not for the element array; appendTo relies on this to decide
    // whether every pair key is a string.
    boolean res = value instanceof String;
    return res;
  }

  public final boolean isTrue() {
    // A String, array or byte value counts as true when it is not empty; any other kind has size 0
    // and is false.
    return (size() > 0) ? true : false;
  }

  public final int asInt() {
    int type = getType();
    if (type == 4) { // string
      try {
        return Integer.parseInt((String)value);
      } catch (NumberFormatException nfex) {
        return 0;
      }
    }
    else {
      // Any kind other than a string converts to 0, the same result as an unparseable string.
      type = 0;
    }
    return type; // misc
  }

  public final long asLong() {
    int type = getType();
    if (type == 4) { // string
      try {
        return Long.parseLong((String)value);
      } catch (NumberFormatException nfex) {
        return 0L;
      }
    }
    else {
      type = 0;
    }
    return type; // misc
  }

  public final float asFloat() {
    int type = getType();
    if (type == 4) { // string
      try {
        return Float.parseFloat((String)value);
      } catch (NumberFormatException nfex) {
        return 0.0F;
      }
    }
    else {
      type = 0;
    }
    return type; // misc
  }

  public String toString() {
    if (getType() == 5) {
      StringBuffer res = new StringBuffer(80);
      Value[] cns = (Value[])value;
      
      res.append('(');
      for (int i = 0, lim = cns.length; i < lim; ++i) {
        if (i > 0) {
          res.append(',');
          res.append(' ');
        }
        res.append(cns[i]);
      }
      res.append(')');
      return res.toString();
    }
  	return String.valueOf(value);
  }

  public final byte[] asBytes() {
    return (value instanceof byte[]) ? (byte[])value : null;
  }

// Manipulation

  public int size() {
    switch (getType()) {
      case 5: //cons
        return ((Value[])value).length;
      case 4: //string
        return ((String)value).length();
      case 7: //bytes
        return ((byte[])value).length;
    }
    return 0; // misc
  }

  public int indexOfKey(String key) {
    if (getType() != 5) 
      return -1; // misc

    Value[] cns = (Value[])value;
    for (int i = 0, lim = cns.length; i < lim; i++) {
      Value pair = cns[i];
      if (pair.getType() == 6) {
        Value k = pair.getAt(0);
        if (k.getType() == 4 && k.toString().equals(key)) {
          return i;
        }
      }
    }
    return -1;
  }

  public int indexOfValue(Value val) {
    if (getType() != 5) 
      return -1; // misc

    Value[] cns = (Value[])value;
    for (int i = 0, lim = cns.length; i < lim; i++) {
      Value pair = cns[i];
      if (pair.getType() == 6) {
        if (pair.getAt(0).equals(val)) {
          return i;
        }
      }
    }
    return -1;
  }

// Accessors

  public final Value getByKey(String key) {
    int idx = indexOfKey(key);
    if (idx >= 0) {
      // getType here never returns 6, so lookups always take the pair at idx and return its
      // second slot.
      return (getType() == 6) ? getAt(1) : ((Value[])value)[idx].getAt(1);
    }
    return Value.NULL;
  }

  public final Value getByValue(Value val) {
    int idx = indexOfValue(val);
    if (idx >= 0) {
      return (getType() == 6) ? getAt(1) : ((Value[])value)[idx].getAt(1);
    }
    return Value.NULL;
  }

  public final Value getAt(int idx) {
    int type = getType();
    if (type == 7) { // byte[]
      byte[] valbytes = (byte[])value;
      if (idx >= 0 && idx < valbytes.length) {
          // The mask yields 0 to 255, so byte 0xFF reads back as 255 rather than -1.
          return Value.fromInt(0xFF & valbytes[idx]);
      }
      return Value.NULL;
    }
    else if (type == 5 || type == 6) { // (pair) value
      Value[] cns = (Value[])value;
      return (idx >= 0 && idx < cns.length) ? cns[idx] : Value.NULL;
    }
    return Value.NULL; // misc
  }

  /**
   * Appends the specified element to the end of this array
   **/
  public final Value append(Value val) {
    if (getType() != 5) //cons 
      return this; // misc
    
    Value[] valcns = (Value[])value;
    int sz = valcns.length;
    Value[] cns = new Value[sz + 1];
    
    System.arraycopy(valcns, 0, cns, 0, sz);
    
    cns[sz] = Value.orNull(val);
    value = cns;

    
    return this; // chain
  }

  public final void put(Value key, Value val) {
    if (getType() != 5) { //cons
      return; // misc
    }
    
    // The key is matched with equals against each pair's first slot, so an existing pair is
    // replaced in place and its position is kept.
    int idx = indexOfValue(key);
    if (idx >= 0) {
      ((Value[])value)[idx] = Value.pair(key, val);
    }
    else {
      append(Value.pair(key, val));
    }
  }

  public final void set(int idx, Value val) {
    if (getType() != 5) //cons
      return; // misc

    Value[] valcns = (Value[])value;
    if (idx >= 0) {
      if (idx >= valcns.length) {
        // Lengthen array
        Value[] cns = new Value[idx + 1];
        
        int sz = valcns.length;
        
        // Copy existing values
        System.arraycopy(valcns, 0, cns, 0, sz);
        
        // Set new value and null any empty slots
        int i = idx;
        // Growing past the end fills the gap with Value.NULL; setting index 5 on 3 elements gives
        // length 6 with slots 3 and 4 NULL.
        cns[i--] = Value.orNull(val);
        while (i >= sz) {
          cns[i--] = Value.NULL;
        }
        
        value = cns;
      }
      else {
        // Value just replaces existing
        valcns[idx] = Value.orNull(val);
      }
    }
  }

  public final Value remove(Value val) {
    if (getType() != 5) { //cons
      return this;
    }
    
    int idx = indexOfValue(val);
    if (idx >= 0) {
      // The removed element is dropped; only the first match is removed by the index path, and the
      // scan path compares identity and removes from the end, so earlier indices stay valid.
      removeAt(idx);
    }
    else {
      Value[] cns = (Value[])value;
      for (int i = cns.length - 1; i >= 0; i--) {
        if (cns[i] == val) {
          removeAt(i);
        }
      }
    }
    return this;
  }

  /**
   * Deletes the component at the specified index, and returns that value;
   * each component having index higher than i is shifted *downwards* to 
   * have one Value less.
   * This act usually implies the array will have size-1
   **/

  public final Value removeAt(int idx) {
    if (getType() != 5) //cons
      return null; // misc

    Value val = null;
    
    Value[] cns = (Value[])value;
    if (idx >= 0 && idx < cns.length) {
      // On an empty array no index passes the bounds check, so the length here is never negative.
      Value[] newcns = new Value[cns.length - 1];
      // Get value before removal
      val = cns[idx];
      // Copy existing values not equal idx to a new value set
      int i = 0;
      while (i < idx) {
          newcns[i] = cns[i];
          i++;
      }
      // Skip idx value so it does not appear in the new set
      i++;
      while (i < cns.length) {
          newcns[i - 1] = cns[i];
          i++;
      }

      value = newcns;
    }
    return val;
  }

// Comparison

  public int hashCode() {
    int type = getType();
    int hash = 0;
    switch (type) {
      case 5: //cons
        Value[] cns = (Value[])value;
        for (int i = 0, lim = cns.length; i < lim; ++i) {
          // The order of elements affects the hash, so two arrays holding the same elements in a
          // different order usually hash differently.
          hash = hash * 31 ^ cns[i].hashCode();
        }
        break;
      case 4: //string
        hash = ((String)value).hashCode();
        break;
      case 7: //byte array
        // Byte values hash by identity, and equals returns false for two different byte values
        // even when their contents match.
        hash = System.identityHashCode(this);
        break;
    }
    return hash;
  }

  public boolean equals(Object other) {
    if (this == other) 
      return true;
    if (! (other instanceof JsonValue)) 
      return false;
    JsonValue that = (JsonValue)other;
    
    int type = getType();
    
    if (type != that.getType())
      return false;
    
    switch (type) {
      case 5: //cons
        int count = size();
        if (count == that.size()) {
          for (int i = 0; i < count; ++i) {
            if (!getAt(i).equals(that.getAt(i))) {
              return false;
            }
          }
          return true;
        }
        else
          return false;
      case 4: //string
        return value.equals(that.value);
    }
    return false; // misc
  }

// Cloning

  public final Value copy(boolean deep) {
    switch (getType()) {
      case 5: //cons
        Value[] cns = (Value[])value;
        Value[] newcns = new Value[cns.length];
        for (int i = 0, lim = cns.length; i < lim; ++i) {
          // Without deep only the outer array is copied and its elements are shared; with deep
          // each element is copied in turn.
          newcns[i] = (deep) ? (cns[i].copy(deep)) : cns[i];
        }
        return new JsonValue(newcns);
      case 7: //bytes
        byte[] bytes = (byte[])value;
        byte[] newbytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, newbytes, 0, bytes.length);
        return new JsonValue(newbytes);
    }
    // Strings are returned as they are, not copied.
    return this; // immutable
  }

// Persistency

  public final void writeTo(DataOutput dos, Hashtable mapValues) throws IOException {
    switch (getType()) {
      case 5: //cons
        Value[] cns = (Value[])value;
        int lim = cns.length;
        // The marker byte holds the count width: 'O' for none, '(' with one byte up to 255, '['
        // with a short up to 65535, '{' with an int beyond that.
        if (lim == 0) {
          // Empty collection
          dos.writeByte('O');
        }
        else {
          // Start of [c]ollection indicator
          if (lim <= 255) {
            dos.writeByte('(');
            dos.writeByte(lim);
          }
          else if (lim <= 65535) {
            dos.writeByte('[');
            dos.writeShort(lim);
          }
          else {
            dos.writeByte('{');
            dos.writeInt(lim);
          }
          // Write out values in collection
          for (int i = 0; i < lim; ++i) {
            cns[i].writeTo(dos, mapValues);
          }
        }
        break;
      case 6: // pair
        dos.writeByte('p'); 
        getAt(0).writeTo(dos, mapValues);
        getAt(1).writeTo(dos, mapValues);
        break;
      case 7: // bytes
        dos.writeByte('B');
        byte[] bytes = (byte[])value;
        dos.writeInt(bytes.length);
        if (bytes.length > 0) dos.write(bytes, 0, bytes.length);
        break;
      case 4: //string
        String str = (String)value;
        int len = str.length();
        if (len == 0) {
          // Empty string
          dos.writeByte('z');
        }
        else if (! writeReference(dos, mapValues, str)) {
          if (len <= 255) {
            dos.writeByte('s');
            writeString8(dos, str);
          }
          else if (len <= 65535) {
            dos.writeByte('S');
            writeString16(dos, str);
          }
          else {
            dos.writeByte('C');
            writeString32(dos, str);
          }
        }
        break;
    }
  }

// Append to

  public final void appendTo(StringBuffer buf) {
    switch (getType()) {
      case 5: //cons
        Value[] cns = (Value[])value;

        // Written as a JSON object only if every element is a pair with a string key
        boolean obj = true;
        int lim = cns.length;
        for (int i = 0; i < lim; ++i) {
          if (cns[i].getType() != 6 || ! cns[i].getAt(0).isString()) {
            obj = false;
            break;
          }
        }

        if (obj) {
          buf.append('{');
        }
        else {
          buf.append('[');
        }
        
        for (int i = 0; i < lim; ++i) {
          if (i > 0) {
            buf.append(',');
          }
          Value elem = cns[i];
          // In array form a pair has no container of its own, so it is wrapped in braces as a
          // one-member object.
          if (!obj && elem.getType() == 6) {
            buf.append("{");
            elem.appendTo(buf);
            buf.append("}");
          }
          else {
            elem.appendTo(buf);
          }
        }
        
        if (obj) {
          buf.append('}');
        }
        else {
          buf.append(']');
        }
        break;
              
                
      case 4: //string
        buf.append(quoteJson((String)value));
        break;
      case 6: //pair
        getAt(0).appendTo(buf);
        buf.append(':');
        getAt(1).appendTo(buf);
        break;
      case 7: //bytes
        Logger.logInfo("Value.writeJSON: binary content not supported in JSON, encoding as string containing hex code");
        buf.append(quoteJson(MiscUtils.bytesToHex((byte[])value)));
        break;
    }
  }

  private static String quoteJson(String input) {
    if (input == null || input.length() == 0) {
      return "\"\"";
    }
    char prevChar = '\0';
    char c = '\0';
    int len = input.length();
    StringBuffer sb = new StringBuffer(len + 4);
   
    sb.append('"');
    for (int i = 0; i < len; i += 1) {
        prevChar = c;
        c = input.charAt(i);
        switch (c) {
        case '"':
        case '\\':
              sb.append('\\');
              sb.append(c);
              break;
        case '/':
            // "</" is written as "<\/" so the output cannot close an HTML script element early.
            if (prevChar == '<') {
                sb.append('\\');
            }
            sb.append(c);
            break;
        case '\b':
              sb.append("\\b");
              break;
        case '\t':
              sb.append("\\t");
              break;
        case '\n':
              sb.append("\\n");
              break;
        case '\f':
              sb.append("\\f");
              break;
        case '\r':
              sb.append("\\r");
              break;
        default:
              if (c < ' ') {
                  // Other control characters as four-digit unicode escapes
                  String hhhh = "000" + Integer.toHexString(c);
                  sb.append("\\u" + hhhh.substring(hhhh.length() - 4));
              } 
              else {
                sb.append(c);
              }
        }
    }

    sb.append('"');
    return sb.toString();
  }

}
