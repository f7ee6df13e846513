/*
 * Checks the SHA-1 digest, its HMAC, the Base64 codec and the AES/CBC cipher wrapper against fixed
 * expected outputs and a round trip, each test calling one class directly. The helpers turn a
 * string into its digest as lowercase hex so the expected strings can be compared as written.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class CryptoTest {

    private static String hex(byte[] b) {
        return MiscUtils.bytesToHex(b).toLowerCase();
    }

    /**
     * Hashes the string's default-charset bytes in one update call; the vectors are ASCII, so the
     * charset does not change them.
     */
    private static String sha1(String s) {
        Sha1Digest d = new Sha1Digest();
        d.update(s.getBytes());
        return hex(d.getDigest());
    }

    @Test
    public void sha1KnownVectors() {
        // Empty input: only padding and the length are hashed.
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", sha1(""));
        // 56 bytes: the length no longer fits the first block
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
                sha1("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));
    }

    @Test
    public void hmacKnownVectors() {
        // RFC 2202 case 6: a key longer than a block is hashed first
        byte[] key = new byte[80];
        Arrays.fill(key, (byte) 0xaa);
        assertEquals("aa4ae5e15272d00e95705637ce8a3b55ed402112", hex(
                Sha1Digest.hmac(key, "Test Using Larger Than Block-Size Key - Hash Key First".getBytes())));
    }

    @Test
    public void base64KnownVectors() {
        // Inputs of 0, 1, 2, 3 and 6 bytes: 1 and 2 bytes leave a partial group padded with two or
        // one '=', while 3 and 6 fill whole groups with none.
        String[] plain = {"", "f", "fo", "foo", "foobar"};
        String[] coded = {"", "Zg==", "Zm8=", "Zm9v", "Zm9vYmFy"};
        for (int i = 0; i < plain.length; i++) {
            assertEquals(coded[i], new String(Base64.encode(plain[i].getBytes(), false)));
            assertArrayEquals(plain[i].getBytes(), Base64.decode(coded[i].getBytes()));
        }
    }

    @Test
    public void cipherEncryptsAndDecryptsBack() {
        DataCipher cipher = new JsrCipher().getInstance("AES/CBC/PKCS5Padding");
        byte[] key = "0123456789abcdef".getBytes();
        byte[] iv = "fedcba9876543210".getBytes();
        // a whole number of blocks: the padding takes a block of its own
        byte[] data = "attack at dawn, bring snacks and a map of the hills west of town".getBytes();
        byte[] enc = cipher.encrypt(key, iv, data);
        // 64 bytes of text plus 16 of padding give 80.
        assertEquals(80, enc.length);
        // The first 64 output bytes must differ from the text, so the cipher did not pass it
        // through.
        assertFalse(Arrays.equals(data, Arrays.copyOf(enc, data.length)));
        assertArrayEquals(data, cipher.decrypt(key, iv, enc));
    }
}
