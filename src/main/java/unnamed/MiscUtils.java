/*
 * Static helpers grouped in sections: stream reading, writing and quiet closing, file path and URL
 * conversion, hex and URL encoding, string splitting and comparison, timestamps, version numbers,
 * date-pattern conversion, typed lookups on Value containers, ISO 8601 parsing and a stable merge
 * sort over RingList. appendHexByte serves bytesToHex and urlEncode, appendPadded serves both
 * timestamp methods, splitString serves parseVersion, and appendDateField emits each field that
 * convertDatePattern finds. The stream readers log caught failures and return null, and when
 * doClose is set they close the stream in finally whether or not reading worked.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.io.Connection;

// Utility methods for Unnamed
public final class MiscUtils {
    
    /////////////////////////
    // stream/etc. helpers //
    /////////////////////////
    
    // read properties file
    public static Hashtable readProperties(InputStream input, boolean doClose)
    {
        // Stays null when input is null, so that case returns null; otherwise each line can add
        // one entry.
        Hashtable props = null;
        try
        {
            if (input != null) {
                props = new Hashtable();
                StringBuffer currentName  = new StringBuffer();
                StringBuffer currentValue = new StringBuffer();            
                StringBuffer[] keyValue = {currentName, currentValue};
                StringBuffer current = keyValue[0];
                
                int c;
                while (true) {
                    // Reads one line, stopping at '\n', '\r' or end of stream. The first ':' or
                    // '=' switches to the value buffer, and every ':' or '=' is dropped instead of
                    // stored, so "a=b:c" gives key "a" with value "bc".
                    while ((c = input.read()) >= 0 && c != '\n' && c != '\r') {
                        if (c == ':' || c == '=') {
                            current = keyValue[1];
                            continue;
                        }
                        else current.append((char)c);
                    }
                    String key   = currentName.toString().trim();
                    String value = currentValue.toString().trim();
                    currentName.setLength(0);
                    currentValue.setLength(0);
                    // Clearing both buffers and pointing back at the key starts the next line
                    // fresh; a "\r\n" pair yields one empty line, which the key check skips.
                    current = keyValue[0];
                    
                    // Blank keys and keys starting with '#' after trimming are skipped. A repeated
                    // key overwrites the earlier value, and a line with no separator stores its
                    // text as a key with an empty value.
                    if (key.length() > 0 && !key.startsWith("#")) {
                        props.put(key, value);
                    }
                    // c < 0 means end of stream was reached on this line, so the last line is
                    // stored before returning even without a trailing newline.
                    if (c < 0) {
                        return props;
                    }
                }
            }
        }
        catch (Throwable e) {
            Logger.logError("readProperties", e);
            return null;
        }
        finally {
            // With doClose the stream is closed here, also when input is null, where closeQuietly
            // swallows the resulting exception.
            if (doClose) {
                MiscUtils.closeQuietly(input);
            }
        }
        return props;
    }
    
    // read exactly len bytes from stream
    public static byte[] readFully(InputStream in, int len, boolean doClose) 
    {
        if (in == null) {
            return null;
        }
        
        byte[] result = null;
        try 
        {
            // len sizes the result up front; a negative len throws inside the try and the method
            // returns null.
            result = new byte[len];
            int readBytes = 0;
            byte[] readBuffer = new byte[512];
            int count;
            // Reads to end of stream, not just len bytes: a longer stream overflows result and
            // arraycopy throws, and a shorter one fails the length check, so both are logged and
            // return null. A read returning 0 also ends the loop.
            while ((count = in.read(readBuffer)) > 0) {
                System.arraycopy(readBuffer, 0, result, readBytes, count);
                readBytes += count;
            }
            if (readBytes != len) {
                throw new IOException("Could not read expected amount of bytes");
            }
        }
        catch (Throwable e) {
            Logger.logError("readFully", e);
            return null;
        }
        finally {
            if (doClose) {
                MiscUtils.closeQuietly(in);
            }
        }
        return result;
    }

    public static byte[] readAll(InputStream in, boolean doClose) 
    {
        if (in == null) {
            return null;
        }
        
        byte[] result = null;
        try 
        {
            // Grows as needed, so the length need not be known; stops at the first read returning
            // 0 or -1.
            ByteArrayOutputStream out = new ByteArrayOutputStream(512);        
            byte[] readBuffer = new byte[512];
            int count;
            while ((count = in.read(readBuffer)) > 0) {
                out.write(readBuffer, 0, count);
            }
            result = out.toByteArray();
            out.close();
        }
        catch (Throwable e) {
            Logger.logError("readFully", e);
            return null;
        }
        finally {
            if (doClose) {
                MiscUtils.closeQuietly(in);
            }
        }
        return result;
    }
    
    public static void writeFully(DataOutputStream out, byte[] data, boolean doClose)
    {
        if (out != null) {
          try
          {
              // Only IOException is caught and logged; the caller gets no sign of failure.
              out.write(data);
          }
          catch (IOException e) {
              Logger.logError("writeFully", e);
          }
          finally
          {
              if (doClose) {
                  MiscUtils.closeQuietly(out);
              }
          }
        }
    }
    
    public static void closeQuietly(InputStream stream) {
        try {
            // Catching Throwable also absorbs the NullPointerException from a null stream.
            stream.close();
        } catch (Throwable e) {}
    }
    
    public static void closeQuietly(OutputStream stream) {
        try {
            stream.close();
        } catch (Throwable e) {}
    }

    public static void closeQuietly(Connection connection) {
        // Unlike the stream overloads, a null connection is checked for first.
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable e) {}
        }
    }
    
    public static void closeQuietly(Session session) {
        try {
            session.close();
        } catch (Throwable e) {}
    }

    // read string array
    public static String[] readStringArray(DataReader reader, boolean doClose) {
        if (reader == null) {
            return null;
        }

        String[] result = null;

        try {
            // Expects an unsigned 16-bit count (0 to 65535) followed by that many readUTF strings,
            // e.g. count 2 then "a", "b" gives {"a", "b"}. Only IOException is caught.
            result = new String[reader.readUnsignedShort()];
            for (int i = 0; i < result.length; ++i) {
                result[i] = reader.readUTF();
            }
        }
        catch (IOException e) {
            Logger.logError("readStringArray", e);
            return null;
        }
        finally {
            if (doClose) {
                MiscUtils.closeQuietly(reader);
            }
        }
        return result;
    }
    
    // reverse of toFileUrl()
    public static String toLocalPath(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        // transform file url to local path
        if (path.startsWith("file:///")) {
            path = path.substring(8, path.length());
        }
        // separator is a backslash
        if ("\\".equals("\\")) {
            // The comparison always holds, so every '/' becomes a backslash, giving "C:\a\b".
            path = path.replace('/', '\\');
        }
        return path;
    }
    
    // reverse of toLocalPath()
    public static String toFileUrl(String path) {
        if (path == null) {
            return null;
        }
        String tmp = path;
        if (!tmp.startsWith("file:///")) {
            tmp = "file:///" + tmp;
        }
        return tmp.replace('\\', '/');
    }
    
    
    ////////////////////////
    // string/byte helpers
    ////////////////////////
    
    public static String bytesToString(byte[] data, String encoding) {
        try {
            // A null encoding falls back to UTF-8; an unknown encoding returns null.
            return new String(data, encoding != null ? encoding : "UTF-8");
        } catch (IOException e) {
            return null;
        }        
    }
    
    public static byte[] stringToBytes(String s, String encoding) {
        try {
            return s.getBytes(encoding);
        } catch (IOException e) {
            return null;
        }
    }
    
    public static byte[] hexToBytes(String s) {
        // Two hex digits per byte, either case: "0aFF" gives {0x0A, 0xFF}. An odd trailing
        // character is ignored, and a pair with a non-hex digit leaves its byte 0.
        byte[] data = new byte[s.length() / 2];
        for (int i=0; i<data.length; ++i) {
            int hi = Character.digit(s.charAt(i+i),   16);
            int lo = Character.digit(s.charAt(i+i+1), 16);
            if (hi >= 0 && lo >= 0) {
                data[i] = (byte) ((hi << 4) | lo);
            }
        }
        return data;
    }
    
    private static final String HEX_TABLE = "0123456789ABCDEF";
    
    private static void appendHexByte(StringBuffer sb, int x) {
        // Masking with 0x0f makes a sign-extended negative byte work: -1 appends "FF".
        sb.append(HEX_TABLE.charAt((x >>> 4) & 0x0f));
        sb.append(HEX_TABLE.charAt(x & 0x0f));
    }
    
    public static String bytesToHex(byte[] data) {
        int len = data.length;
        StringBuffer out = new StringBuffer(len*2);
        for (int i=0; i<len; ++i) {
            appendHexByte(out, data[i]);
        }
        return out.toString();
    }
    
    public static String urlEncode(String s) {
        if (s != null) {
            try {
                byte[] data = s.getBytes("UTF-8");
                int n = data.length;
                StringBuffer sb = new StringBuffer(n * 4 / 3);
                for (int i = 0; i < n; ++i) {
                    // b is a signed byte, so each byte of a multi-byte UTF-8 sequence is negative,
                    // fails every range test and is percent-encoded: "é" becomes "%C3%A9", and a
                    // space becomes "%20".
                    int b = data[i];
                    if (('a' <= b && b <= 'z') || ('A' <= b && b <= 'Z')
                        || ('0' <= b && b <= '9') || b == '.' 
                        || b == '_' || b == '~' || b == '-') 
                    {
                        sb.append((char)b);
                    }
                    else {
                        sb.append("%");
                        appendHexByte(sb, b);
                    }
                }
                return sb.toString();
            } catch (UnsupportedEncodingException e) {}
        }
        // Null input returns an empty string, as does an encoding failure.
        return "";
    }
    
    public static String urlDecode(String s) {
        if (s != null) {
            try 
            {
                int n = s.length();
                byte[] data = new byte[n];
                n = 0;
                // n is reused as the write index into data; decoding never yields more bytes than
                // input characters, so data.length bounds it. '+' is copied as is, not turned into
                // a space.
                for (int i = 0; i < data.length; ++i) {
                    char c = s.charAt(i);
                    // Any character above 0x7F changes under the mask and aborts with "non ascii".
                    char c2 = (char)(c & 0x7f);
                    if (c2 != c) {
                        throw new UnsupportedEncodingException("non ascii");
                    }
                    if (c == '%') {
                        // A '%' within the last two characters is broken, like a bad hex digit.
                        if (i + 2 >= data.length) {
                            throw new UnsupportedEncodingException("broken %");
                        }
                        ++i;
                        int hi = Character.digit(s.charAt(i), 16);
                        ++i;
                        int lo = Character.digit(s.charAt(i), 16);
                        if (hi == -1 || lo == -1) {
                            throw new UnsupportedEncodingException("broken %");
                        }
                        data[n++] = (byte)((hi << 4) | lo);
                    } 
                    else {
                        data[n++] = (byte)c2;
                    }
                }        
                // Trims to the bytes written and decodes them as UTF-8, so "%C3%A9" yields "é".
                byte[] tmp = new byte[n];
                System.arraycopy(data, 0, tmp, 0, n);
                return new String(tmp, "UTF-8");
            } 
            catch (UnsupportedEncodingException e) 
            {
                // Malformed input is logged and falls through to the empty-string result.
                Logger.logError("decodeURL: " + e, e);
            }
        }
        return "";
    }
    
    public static int parseIntOrZero(String s) {
        try {
            // Null, empty and non-numeric strings all give 0, the same as a parsed "0".
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    public static RingList splitString(String input, String delimiter) {
        RingList output = new RingList();
        // Null input gives an empty list; a null or empty delimiter splits into single characters,
        // e.g. "abc" gives "a", "b", "c".
        int inputLen = (input != null) ? input.length() : 0;
        boolean empty = delimiter == null || delimiter.length() == 0;

        for (int pos = 0; pos < inputLen;) {
            int newPos = empty ? pos + 1 : input.indexOf(delimiter, pos);

            if (newPos == -1) {
                output.add(input.substring(pos));

                break;
            }
            else {
                output.add(input.substring(pos, newPos));
            }
            // Steps past the delimiter. Leading and inner delimiters yield empty strings but a
            // trailing one does not: "a,,b" gives "a", "", "b" and "a," gives just "a".
            pos = newPos + (empty ? 0 : delimiter.length());
        }
        return output;
    }
    
    public static boolean equalsIgnoreCase(String s1, String s2) {
        return compareIgnoreCase(s1, s2) == 0;
    }
    
    public static int compareIgnoreCase(String s1, String s2) {
        // The same reference, or both null, compares equal; a single null sorts before any string.
        if (s1 == s2) {
            return 0;
        }
        if (s1 == null) {
            return -1;
        }
        if (s2 == null) {
            return 1;
        }    
        int len1 = s1.length();
        int len2 = s2.length();
        int len  = Math.min(len1, len2);
        // Compares lowercased characters over the shared prefix, and if that matches the shorter
        // string sorts first: "ab" against "ABC" returns -1.
        for (int i = 0; i < len; ++i) {
            char ch1 = Character.toLowerCase(s1.charAt(i));
            char ch2 = Character.toLowerCase(s2.charAt(i));
            if (ch1 != ch2) {
                return ch1 - ch2;
            }
        }
        return len1 - len2;
    }

    // like StringBuffer.delete
    public static void deleteRange(StringBuffer sb, int start, int end) {
        int len = sb.length();
        // Requires 0 <= start <= end <= length, otherwise throws StringIndexOutOfBoundsException.
        if (start >= 0 && end <= len && start <= end) {
            int n = len - end;
            // Shifts the tail left over the removed range, then truncates: "abcdef" with 1, 3
            // becomes "adef".
            for (int i = 0; i < n; ++i) {
                sb.setCharAt(start + i, sb.charAt(end + i));
            }
            sb.setLength(start + n);
        } 
        else {
            throw new StringIndexOutOfBoundsException();
        }
    }

    private static void appendPadded(StringBuffer sb, int x, int length) {
        String is = Integer.toString(x);
        // Left-pads with zeros up to length and never truncates: 7 with length 2 gives "07", and
        // 1234 with length 2 stays "1234".
        for (int i = length - is.length(); i > 0; --i) {
            sb.append("0");
        }
        sb.append(is);
    }
    
    /**
     * Shared by appendTimestamp and currentDateTime, which set them to the current time before
     * each read, so no value carries over between calls.
     */
    private static final Calendar calendar = Calendar.getInstance();
    private static final Date now = new Date();

    public static void appendTimestamp(StringBuffer sb) {
        Calendar cal = MiscUtils.calendar;
        Date d = MiscUtils.now;
        d.setTime(System.currentTimeMillis());
        cal.setTime(d);
        // Appends HH:mm:ss.SSS in the Calendar's default time zone, e.g. "09:05:03.042".
        appendPadded(sb, cal.get(Calendar.HOUR_OF_DAY), 2);
        sb.append(":");
        appendPadded(sb, cal.get(Calendar.MINUTE), 2);
        sb.append(":");
        appendPadded(sb, cal.get(Calendar.SECOND), 2);
        sb.append(".");
        appendPadded(sb, cal.get(Calendar.MILLISECOND), 3);
    }
    
    public static String currentDateTime() {
        Calendar cal = MiscUtils.calendar;
        Date d = MiscUtils.now;
        d.setTime(System.currentTimeMillis());
        cal.setTime(d);
        StringBuffer sb  = new StringBuffer();
        // Builds "yyyy-MM-dd HH:mm:ss" with each field zero-padded to its width.
        appendPadded(sb, cal.get(Calendar.YEAR), 4);
        sb.append("-");
        // Calendar months start at 0, so 1 is added: January is 0 and prints "01".
        appendPadded(sb, 1 + cal.get(Calendar.MONTH), 2);  
        sb.append("-");
        appendPadded(sb, cal.get(Calendar.DAY_OF_MONTH), 2);
        sb.append(" ");
        appendPadded(sb, cal.get(Calendar.HOUR_OF_DAY), 2);
        sb.append(":");
        appendPadded(sb, cal.get(Calendar.MINUTE), 2);
        sb.append(":");
        appendPadded(sb, cal.get(Calendar.SECOND), 2);
        return sb.toString();
    }
    
    public static int[] parseVersion(String versionString) {
        // Splits on dots and parses each part: "1.10.2" gives {1, 10, 2}. A null string gives an
        // empty array, while a non-numeric or empty part, as in "1..2", throws
        // NumberFormatException.
        RingList array = splitString(versionString, ".");
        int[] result = new int[array.size];
        for (int i=0; i<result.length; ++i) {
            result[i] = Integer.parseInt((String)array.get(i));
        }
        return result;
    }
    
    // compare 2 version arrays
    public static int compareVersions(int[] v1, int[] v2) {
        // Missing trailing parts count as 0, so {1, 2} equals {1, 2, 0}; the first differing part
        // decides the sign, e.g. {1, 10} against {1, 9} gives 1.
        int len = Math.max(v1.length, v2.length);
        for (int i = 0; i < len; ++i) {
            int x1 = v1.length > i ? v1[i] : 0;
            int x2 = v2.length > i ? v2[i] : 0;
            if (x1 != x2) {
                return x1 - x2;
            }
        }
        return 0;
    }

    public static String versionToString(int[] version) {
        StringBuffer sb = new StringBuffer();
        // Joins with dots, undoing parseVersion for plain numbers: {1, 10, 2} gives "1.10.2", and
        // an empty array gives "".
        for (int i=0; i<version.length; ++i) {
            if (i>0) {
                sb.append(".");
            }
            sb.append(version[i]);
        }
        return sb.toString();
    }
    
    /*

    conversion patterns (a run of n > 1 letters adds "0n" before the "i"):
    
    "y/yy/yyy"     -> %9:i
    "yyyy"         -> %1:i
    "M/MM"         -> %2:i
    "d/dd"         -> %3:i
    "H/HH"         -> %4:i
    "m/mm"         -> %5:i
    "s/ss"         -> %6:i
    "K/KK"         -> %7:i
    "a"            -> %8:s
    "k/kk"         -> %10:i
    "S/SS/SSS"     -> %11:i
    "h/hh"         -> %12:i
    
    text inside '...' is copied literally, '' yields a single quote;
    other characters are copied as they are, '%' is doubled
    
    note MMM etc. (month names) are not supported
    */
    // see above
    public static String convertDatePattern(String format) {
        StringBuffer result = new StringBuffer();
        // current holds the letter of the run being counted, or the last quote, and -1 otherwise;
        // repeat is the run's length, and a run is emitted only once a different character ends
        // it.
        int current = -1;
        int  repeat  = 0;
        boolean inQuote = false;
        // Example: "yyyy-MM-dd" gives "%1:04i-%2:02i-%3:02i", and "HH:mm" gives "%4:02i:%5:02i".
        for (int i=0, n=format.length(); i<n; ++i) {
            char c = format.charAt(i);
            // A quote always ends a pending run and toggles quoting; current is set to the quote
            // so an immediately following quote counts as doubled.
            if (c == '\'') {
                if (repeat > 0) {
                    appendDateField(result, (char)current, repeat);
                    repeat = 0;
                }
                if (current == c) {
                    // doubled quote yields a literal quote
                    result.append('\'');
                    current = -1;
                } else {
                    current = c;
                }
                // Toggling on both quotes of a doubled pair keeps the quote state consistent:
                // "'o''clock'" yields "o'clock".
                inQuote = !inQuote;
                continue;
            }
            if (! inQuote) {
                // Outside quotes any ASCII letter starts or extends a run; quoted letters fall
                // through and are copied literally.
                if (current == c
                   || (c>='a' && c<='z')
                   || (c>='A' && c<='Z')) { // unquoted alpha - potential date field
                    if (current == c) {
                        ++repeat;
                    } else {
                        if (repeat > 0) {
                            appendDateField(result, (char)current, repeat);
                        }
                        current = c;
                        repeat  = 1;
                    }
                    continue;
                }
            }
            // old and new char are both unrelated to the date value
            if (repeat > 0) {
                appendDateField(result, (char)current, repeat);
                repeat = 0;
            }
            current = -1;
            result.append((char)c);
            if (c == '%') { // '%' is escape char
                result.append((char)c);
            }
        }
        // Flushes a run that reaches the end of the pattern, such as the "ss" in "HH:mm:ss".
        if (repeat > 0) {
            appendDateField(result, (char)current, repeat);
        }
        return result.toString();
    }
    
    private static void appendDateField(StringBuffer out, char fieldNlen, int rep) {
        String fields = "yMdkHmsSahK";
        // Any letter not in this list, such as 'E', throws IllegalArgumentException.
        int fieldNum = fields.indexOf(fieldNlen);
        if (fieldNum == -1) {
            throw new IllegalArgumentException("unsupported date format char " + fieldNlen);
        }
        boolean i = false;
        switch (fieldNum) {
            case 0: /* 'y' */
                // Runs of 1 to 3 'y' map to %9 and four or more to %1, e.g. "yy" gives "%9:02i".
                out.append(rep < 4
                         ? "%9:"
                         : "%1:"); i=true;
                break;
            case 1: /* 'M' */
                // Three or more 'M' would ask for month names, which are rejected.
                if (rep > 2) {
                    throw new IllegalArgumentException("date format: month names not supported ");
                }
                out.append("%2:"); i=true;
                break;
            case 2: /* 'd' */
                out.append("%3:"); i=true;
                break;
            case 3: /* 'k' */
                out.append("%10:"); i=true;
                break;
            case 4: /* 'H' */
                out.append("%4:"); i=true;
                break;
            case 5: /* 'm' */
                out.append("%5:"); i=true;
                break;
            case 6: /* 's' */
                out.append("%6:"); i=true;
                break;
            case 7: /* 'S' */
                out.append("%11:"); i=true;
                break;
            case 8: /* 'a' */
                // The 'a' field is emitted as a string field and takes no width.
                out.append("%8:s");
                break;
            case 9: /* 'h' */
                out.append("%12:"); i=true;
                break;
            case 10: /* 'K' */
                out.append("%7:"); i=true;
                break;
            default:
                break;
        }
        if (i) {
            // A width is added only for runs longer than one: "d" gives "%3:i", "dd" gives
            // "%3:02i" and "SSS" gives "%11:03i".
            if (rep > 1) {
                out.append("0" + rep);
            }
            out.append("i");
        }
    }

    
    ////////////////////////
    // value access
    ////////////////////////
    
    public static int getIntOrDefault(Value container, String key, int defaultValue) {
        Value v;
        // A null container returns the default; otherwise the value stored under the key decides.
        if (container != null) {
            v = container.getByKey(key);
            // Only number values are converted; any other kind returns the default.
            if (v.isNumber()) {
                return v.asInt();
            }
        }
        return defaultValue;        
    }
    
    public static long getLongOrDefault(Value container, String key, long defaultValue) {
        Value v;
        if (container != null) {
            v = container.getByKey(key);
            // Same rule as getIntOrDefault, reading the number as a long.
            if (v.isNumber()) {
                return v.asLong();
            }
        }
        return defaultValue;        
    }
    
    public static boolean getBooleanOrDefault(Value container, String key, boolean defaultValue) {
        Value v;
        if (container != null) {
            v = container.getByKey(key);
            // isTrue() is read only when getType() returns 1; any other type returns the default.
            if (v.getType() == 1) {
                return v.isTrue();
            }
        }
        return defaultValue;
    }
    
    public static String getStringOrDefault(Value container, String key, String defaultValue) {
        Value v;
        if (container != null) {
            v = container.getByKey(key);
            // Only a value whose getType() is 4 is returned, through toString(); other types,
            // numbers included, return the default.
            if (v.getType() == 4) {
                return v.toString();
            }
        }
        return defaultValue;        
    }
    
    
    public static TimeZone createUtcTimeZone() {
        // Returns a new instance on each call; parseIso8601 uses it when the input has a 'Z' or an
        // explicit offset.
        return new UtcTimeZone();
    }

    public static long parseIso8601(String value) { // ISO 8601 local time, UTC time or time offset
        // "2018-01-01T13:22:00.000[+|-]8:00"
        int y = 0;
        int mo = 0;
        int day = 1;
        int hour = 0;
        int min = 0;
        int sec = 0;
        int ms  = 0;
        // positive value means the time zone is ahead of utc. negative means behind.
        int tzOffsetMs = Integer.MAX_VALUE; // means no offset specified
        try {
            if (value.length() < 4) {
                // missing timestamp
                return -999;
            }
            // Fields sit at fixed positions: year 0-3, month 5-6, day 8-9, hour 11-12, minute
            // 14-15, second 17-18, millis 20-22. The date separators are not checked, only the
            // 'T', ':' and '.' tests below.
            y = Integer.parseInt(value.substring(0, 4));

            if (value.length() >= 7) {
                // The month is stored 0-based for Calendar, so "03" becomes 2.
                mo = Integer.parseInt(value.substring(5, 7)) - 1;
            }
            if (value.length() >= 9) {
                // Length 9 passes this check but substring(8, 10) then throws
                // StringIndexOutOfBoundsException, caught below as a parse error.
                day = Integer.parseInt(value.substring(8, 10));
            }
            if (value.length() >= 13 && value.charAt(10) == 'T') {
                hour = Integer.parseInt(value.substring(11, 13));
            }
            if (value.length() >= 16 && value.charAt(10) == 'T' && value.charAt(13) == ':') {
                min = Integer.parseInt(value.substring(14, 16));
            }
            if (value.length() >= 19 && value.charAt(10) == 'T' && value.charAt(16) == ':') {
                sec = Integer.parseInt(value.substring(17, 19));
            }
            if (value.length() >= 23 && value.charAt(19) == '.') {
                ms  = Integer.parseInt(value.substring(20, 23));
            }

            // time zone offset
            String tz;
            int signIndex = -1;
            // Offset signs are searched only after the 'T', so the date's hyphens are never taken
            // as an offset.
            int i = value.indexOf('T');
            if (i < 0) { // date only
                tzOffsetMs = Integer.MAX_VALUE;
            }
            else if ((signIndex = value.indexOf('+', i)) >= 0
                || ((signIndex = value.indexOf('-', i)) >= 0)) {
                tz = value.substring(signIndex);
                {
                    String tzHour, tzMin;
                    // The name is inverted: a '+' offset is kept positive and taken off below,
                    // e.g. "+08:00" subtracts 8 h to reach UTC.
                    boolean negate = signIndex >= 0 && value.charAt(signIndex) == '+';
                    i = tz.indexOf(':');
                    if (i >= 0) {
                        tzHour = tz.substring(1,i);
                        tzMin  = tz.substring(i+1);
                    } else {
                        tzHour = tz.substring(1, 3);
                        tzMin  = tz.length()>3 ? tz.substring(3) : "0";
                    }
                    // "+05:30" gives +19,800,000 and "-05:00" gives -18,000,000. Without a ':' the
                    // hours are the two characters after the sign and the rest is minutes, so
                    // "+0530" also means 5 h 30 min.
                    tzOffsetMs = (negate ? 1 : -1) * (Integer.parseInt(tzHour)*3600*1000 + Integer.parseInt(tzMin)*60*1000);
                }
            }
        } catch (NumberFormatException e) {
            return -999;
        } catch (IndexOutOfBoundsException e) {
            return -999;
        }
        Calendar cal = Calendar.getInstance();
        // A 'Z' or an offset sets the fields in UTC; otherwise they are read as local time in the
        // default time zone.
        if (value.indexOf("Z") >= 0 || tzOffsetMs < Integer.MAX_VALUE) {
            cal.setTimeZone(createUtcTimeZone());
        }
        cal.set(Calendar.YEAR, y);
        cal.set(Calendar.MONTH, mo);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        cal.set(Calendar.MILLISECOND, ms);
        // E.g. "...T13:22:00+08:00" sets the fields to 13:22 UTC, and removing 8 h gives 05:22
        // UTC.
        if (tzOffsetMs < Integer.MAX_VALUE) {
            // Takes the offset back off so the result is UTC millis.
            cal.setTime(new Date(cal.getTime().getTime() - tzOffsetMs));
        }
        return cal.getTime().getTime();
    }
    
    
    ////////////////////////
    // sorted list
    ////////////////////////
    
    public static void sortList(Comparator comparator, RingList list) {
        // The clone starts with the same elements as list, which mergeSort needs in src and dest;
        // list itself receives the sorted result.
        RingList clone = new RingList(list.elements.length);
        clone.addAll(list);
        mergeSort(comparator, clone, list, 0, list.size);
    }

    private static void mergeSort(
        Comparator comparator, 
        RingList src, 
        RingList dest, 
        int low, 
        int high) 
    {
        // Sorts dest over [low, high) using src as scratch; both hold the same elements in that
        // range on entry, and each level of recursion swaps their roles.
        int length = high - low;
        // Insertion sort on smallest arrays
        if (length < 7) {
            // Below 7 elements an insertion sort runs directly in dest, moving each element left
            // past larger ones; equal elements never swap, which keeps the sort stable.
            for (int i=low; i<high; i++) {
                for (int j=i; j>low && comparator.compare(dest.get(j-1), dest.get(j))>0; j--) {
                    swap(dest, j, j-1);
                }
            }
            return;
        }
        // Recursively sort halves of dest into src
        int mid = (low + high) >> 1;
        // Passing the lists swapped sorts each half into src, with dest as scratch, ready to merge
        // back into dest.
        mergeSort(comparator, dest, src, low, mid);
        mergeSort(comparator, dest, src, mid, high);
        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (comparator.compare(src.get(mid - 1), src.get(mid)) <= 0) {
            for (int i=0; i<length; ++i) {
               dest.set(low+i, src.get(low+i));
            }
            return;
        }
        // Merge sorted halves (now in src) into dest
        for(int i=low, p=low, q=mid; i<high; ++i) {
            // Takes from the left half on ties (<= 0), keeping equal elements in input order; once
            // one half runs out the rest of the other is copied. E.g. halves [1, 4] and [2, 3]
            // merge to [1, 2, 3, 4].
            if (q>=high || p<mid && comparator.compare(src.get(p), src.get(q))<=0) {
                dest.set(i, src.get(p++));
            }
            else {
                dest.set(i, src.get(q++));
            }
        }
    }

    private static void swap(RingList list, int i, int j) {
        // Exchanges two positions through get and set; called only from the insertion-sort step.
        Object tmp = list.get(i);
        list.set(i, list.get(j));
        list.set(j, tmp);
    }    
}
