/*
 * A recursive-descent reader over one string, with pos as the only cursor. parseObject and
 * parseArray are the entry points: each expects its opening bracket after optional white space and
 * calls parseValue for each member, which in turn calls back into them for nested containers. One
 * refs table is passed down the whole call tree so that readString can reuse Values. Every syntax
 * error ends the parse with an IOException that carries the cursor position.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads JSON text into Values: an object becomes an array of key/value pairs, an array an array
 * of values. Equal strings share one Value through refs.
 */
final class JsonParser {
    private final String text;
    private int pos;

    JsonParser(String text) {
        this.text = text;
    }

    /** Returns the next char, or 0 past the end (which back() still steps over). */
    private char next() {
        // pos still moves past the end, so it can exceed text.length(); readString relies on this
        // to tell the end of the text from a real '\0' character.
        char c = pos < text.length() ? text.charAt(pos) : 0;
        pos++;
        return c;
    }

    final void back() {
        if (pos > 0) {
            pos--;
        }
    }

    /** Returns the next char that is not white space, or 0 at the end. */
    final char nextClean() {
        char c;
        do {
            c = next();
        } while (c != 0 && c <= ' ');
        return c;
    }

    static Value parseObject(JsonParser jp, Hashtable refs) throws IOException {
        if (jp.nextClean() != '{') {
            throw jp.error("{ expected");
        }
        Vector pairs = new Vector();
        char c = jp.nextClean();
        if (c != '}') {
            // Steps back over the char just peeked, so the loop's own nextClean reads the first
            // key's quote.
            jp.back();
            while (true) {
                if (jp.nextClean() != '"') {
                    throw jp.error("key expected");
                }
                Value key = jp.readString(refs);
                if (jp.nextClean() != ':') {
                    throw jp.error(": expected");
                }
                // No duplicate check is made: a repeated key simply adds a second pair.
                pairs.addElement(Value.pair(key, parseValue(jp, refs)));
                c = jp.nextClean();
                if (c == '}') {
                    break;
                } else if (c != ',') {
                    // A trailing comma is rejected on the next pass: {"a":1,} fails with "key
                    // expected" because '}' is not a quote.
                    throw jp.error(", or } expected");
                }
            }
        }
        Value[] values = new Value[pairs.size()];
        pairs.copyInto(values);
        return new JsonValue(values);
    }

    static Value parseArray(JsonParser jp, Hashtable refs) throws IOException {
        if (jp.nextClean() != '[') {
            throw jp.error("[ expected");
        }
        Vector list = new Vector();
        char c = jp.nextClean();
        if (c != ']') {
            // For [1,] the second parseValue sees ']' as a one-char literal; the scan stops at
            // once, back() leaves s empty, and parsing "" fails as "bad value ''".
            jp.back();
            while (true) {
                list.addElement(parseValue(jp, refs));
                c = jp.nextClean();
                if (c == ']') {
                    break;
                } else if (c != ',') {
                    throw jp.error(", or ] expected");
                }
            }
        }
        Value[] values = new Value[list.size()];
        list.copyInto(values);
        return new JsonValue(values);
    }

    private static Value parseValue(JsonParser jp, Hashtable refs) throws IOException {
        char c = jp.nextClean();
        switch (c) {
            case '{':
                jp.back();
                return parseObject(jp, refs);
            case '[':
                jp.back();
                return parseArray(jp, refs);
            case '"':
                return jp.readString(refs);
        }
        // a literal runs up to the next delimiter
        int start = jp.pos - 1;
        while (c > ' ' && ",:]}".indexOf(c) < 0) {
            c = jp.next();
        }
        jp.back();
        // At the end of the text next() returns 0 and overshoots by one; back() undoes that, and
        // Math.min keeps substring in range.
        String s = jp.text.substring(start, Math.min(jp.pos, jp.text.length()));
        if (s.equals("true")) {
            return Value.TRUE;
        } else if (s.equals("false")) {
            return Value.FALSE;
        } else if (s.equals("null")) {
            return Value.NULL;
        }
        try {
            // A '.', 'e' or 'E' makes the literal a float ("1e5" included); anything else must fit
            // a long, or it is reported as a bad value.
            if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
                return Value.fromFloat(Float.parseFloat(s));
            }
            return Value.fromLong(Long.parseLong(s));
        } catch (NumberFormatException e) {
            throw jp.error("bad value '" + s + "'");
        }
    }

    /** Reads a string whose opening quote was consumed. */
    private Value readString(Hashtable refs) throws IOException {
        StringBuffer sb = new StringBuffer();
        while (true) {
            char c = next();
            if (c == '"') {
                break;
            } else if (c == 0 && pos > text.length()) {
                throw error("unterminated string");
            } else if (c == '\\') {
                c = next();
                // Escapes not listed here, such as \" \\ and \/, fall through and append the
                // escaped char itself.
                switch (c) {
                    case 'b': c = '\b'; break;
                    case 't': c = '\t'; break;
                    case 'n': c = '\n'; break;
                    case 'f': c = '\f'; break;
                    case 'r': c = '\r'; break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw error("bad escape");
                        }
                        try {
                            c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        } catch (NumberFormatException e) {
                            throw error("bad escape");
                        }
                        pos += 4;
                        break;
                }
            }
            sb.append(c);
        }
        String s = sb.toString();
        // Equal strings, keys or values alike, come back as the same Value object for the whole
        // parse.
        Value v = (Value) refs.get(s);
        if (v == null) {
            v = Value.fromString(s);
            refs.put(s, v);
        }
        return v;
    }

    private IOException error(String message) {
        // pos is already past the char that failed, so the offset names the char after it.
        return new IOException("JSON: " + message + " at " + pos);
    }
}
