package unnamed;

public final class Base64 {
    /**
     * Unused by encode, which never inserts line separators.
     */
    private static byte[] lineSeparator = "\r\n".getBytes();

    /**
     * Translates the ASCII character back into the Base64 encoding
     * (e. g., <code>'L'</code> into <code>11</code>, <code>'+'</code> into <code>62</code>
     * etc). Illegal characters (i. e., all the chars that are not in
     * the Base64 alphabet &mdash; spaces, tabs, CRs, LFs, etc &mdash;
     * are replaced with <code>-1</code>).
     */
    static private byte[] decodeTable;

    /**
     * Translates the Base64 value (i. e., 0-63) into the ASCII
     * encoding (e. g., <code>11</code> into <code>'L'</code>, <code>62</code> into <code>'+'</code>
     * etc).
     */
    static private byte[] encodeTable;

    static {
        // Has 255 entries, so index 255 is out of range; bytes above 127 become negative indices
        // when used directly.
        decodeTable = new byte[255];

        for (int i = 0; i < 255; i++) {
            decodeTable[i] = -1;
        }
        for (int i = 'Z'; i >= 'A'; i--) {
            decodeTable[i] = (byte) (i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            decodeTable[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            decodeTable[i] = (byte) (i - '0' + 52);
        }
        // These are stored as character codes, '>' being 62 and '?' being 63, matching their
        // Base64 values.
        decodeTable['+'] = '>';
        decodeTable['/'] = '?';
    }

    static {
        encodeTable = new byte[64];

        for (int i = 0; i <= 'Z' - 'A'; i++) {
            encodeTable[i] = (byte) ('A' + i);
        }
        for (int i = 26, j = 0; i <= 'z' - 'a' + 26; i++, j++) {
            encodeTable[i] = (byte) ('a' + j);
        }
        for (int i = 52, j = 0; i <= '9' - '0' + 52; i++, j++) {
            encodeTable[i] = (byte) ('0' + j);
        }
        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }


    /**
     * Encodes the specified binary data into a BASE64 encoded byte
     * array.
     *
     * @param binaryData          binary data to encode
     * @param insertLineSeparator not used
     * @return a byte array that represents the encoded data
     */
    public static byte[] encode(byte[] binaryData, boolean insertLineSeparator) {

        // Output is four bytes per started group of three, e.g. 4 input bytes give 32 bits, one
        // full triplet and 8 left over, so 8 output bytes.
        int binaryDataBitLength = binaryData.length << 3;
        int remainingBits = binaryDataBitLength % 24;
        int numberTriplets = binaryDataBitLength / 24;
        int numberQuartet = (remainingBits != 0)
                ? numberTriplets + 1
                : numberTriplets;
        byte encodedData[] = new byte[numberQuartet * 4];
        byte k, l, b1, b2, b3;
        int encodedIndex = 0;
        int i;
        for (i = 0; i < numberTriplets; i++) {
            int dataIndex = i * 3;
            b1 = binaryData[dataIndex];
            b2 = binaryData[dataIndex + 1];
            b3 = binaryData[dataIndex + 2];

            l = (byte) (b2 & 0x0f);
            k = (byte) (b1 & 0x03);

            // Java shifts signed bytes arithmetically, so for negative input the sign bits copied
            // in are cleared with xor, e.g. 0x80 >> 2 gives 0xE0, and xor 0xC0 leaves 0x20.
            byte val1 = ((b1 & 0xffffff80) == 0)
                    ? (byte) (b1 >> 2)
                    : (byte) ((b1) >> 2 ^ 0xc0);
            byte val2 = ((b2 & 0xffffff80) == 0)
                    ? (byte) (b2 >> 4)
                    : (byte) ((b2) >> 4 ^ 0xf0);
            byte val3 = ((b3 & 0xffffff80) == 0)
                    ? (byte) (b3 >> 6)
                    : (byte) ((b3) >> 6 ^ 0xfc);

            encodedData[encodedIndex] = encodeTable[val1];
            encodedData[encodedIndex + 1] = encodeTable[val2 | (k << 4)];
            encodedData[encodedIndex + 2] = encodeTable[(l << 2) | val3];
            encodedData[encodedIndex + 3] = encodeTable[b3 & 0x3f];
            encodedIndex += 4;
        }
        // encode the trailing one or two bytes with padding
        int tailIndex = i * 3;
        // One leftover byte gives two characters and two pads; two leftover bytes give three
        // characters and one pad.
        if (remainingBits == 8) {
            b1 = binaryData[tailIndex];
            k = (byte) (b1 & 0x03);
            byte val1 = ((b1 & 0xffffff80) == 0)
                    ? (byte) (b1 >> 2)
                    : (byte) ((b1) >> 2 ^ 0xc0);
            encodedData[encodedIndex] = encodeTable[val1];
            encodedData[encodedIndex + 1] = encodeTable[k << 4];
            encodedData[encodedIndex + 2] = (byte) '=';
            encodedData[encodedIndex + 3] = (byte) '=';
        } else if (remainingBits == 16) {
            b1 = binaryData[tailIndex];
            b2 = binaryData[tailIndex + 1];
            l = (byte) (b2 & 0x0f);
            k = (byte) (b1 & 0x03);

            byte val1 = ((b1 & 0xffffff80) == 0)
                    ? (byte) (b1 >> 2)
                    : (byte) ((b1) >> 2 ^ 0xc0);
            byte val2 = ((b2 & 0xffffff80) == 0)
                    ? (byte) (b2 >> 4)
                    : (byte) ((b2) >> 4 ^ 0xf0);

            encodedData[encodedIndex] = encodeTable[val1];
            encodedData[encodedIndex + 1] = encodeTable[val2 | (k << 4)];
            encodedData[encodedIndex + 2] = encodeTable[l << 2];
            encodedData[encodedIndex + 3] = (byte) '=';
        }
        return encodedData;
    }

    /**
     * Decodes BASE64 data into bytes array.
     *
     * @param encoded BASE64 encoded data
     * @return decoded array of bytes
     */
    public static byte[] decode(byte[] encoded) {
        //Filter out any useless characters
        byte[] input = encoded;
        // Keeps only '=' and alphabet characters, dropping whitespace and other noise before
        // grouping in fours.
        byte[] filtered = new byte[encoded.length];
        int filteredLength = 0;
        for (int i = 0; i < input.length; i++) {
            byte value = input[i];
            if (value == '=' || (value >= 0 && decodeTable[value] != -1)) {
                filtered[filteredLength++] = input[i];
            }
        }
        byte[] finalFiltered = new byte[filteredLength];
        System.arraycopy(filtered, 0, finalFiltered, 0, filteredLength);
        input = finalFiltered;
        //If we got nothing, return an empty byte[]
        if (input.length == 0) {
            return new byte[0];
        }

        // Any trailing characters beyond a multiple of four are ignored in the loop.
        int numberQuartet = input.length / 4;
        byte data[] = input;
        byte b1, b2, b3, b4;
        int i = 0;

        //handle optional '='s (one or two)
        int lastData = data.length;
        while (data[lastData - 1] == '=') {
            if (--lastData == 0) {
                return new byte[0];
            }
        }
        //Create an exact sized array to hold the decoded bytes
        byte result[] = new byte[lastData - numberQuartet];
        for (i = 0; i < numberQuartet; i++) {
            int dataIndex = i * 4;
            byte val3 = data[dataIndex + 2];
            byte val4 = data[dataIndex + 3];

            b1 = decodeTable[data[dataIndex]];
            b2 = decodeTable[data[dataIndex + 1]];

            // Padding is recognised only in positions three and four of each quartet.
            if (val3 != '=' && val4 != '=') {
                //'normal' case
                b3 = decodeTable[val3];
                b4 = decodeTable[val4];
                result[i * 3] = (byte) ((b1 << 2) | (b2 >> 4));
                result[i * 3 + 1] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
                result[i * 3 + 2] = (byte) (b3 << 6 | b4);
            } else if (val3 == '=') {
                //two trailing '=': the encoded value contains one byte
                result[i * 3] = (byte) ((b1 << 2) | (b2 >> 4));
            } else if (val4 == '=') {
                //one trailing '=': the encoded value contains two bytes
                b3 = decodeTable[val3];
                result[i * 3] = (byte) ((b1 << 2) | (b2 >> 4));
                result[i * 3 + 1] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
            }
        }
        return result;
    }
}
