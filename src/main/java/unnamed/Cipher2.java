package unnamed;

/**
 * Returns a keyed instance whose encrypt and decrypt each take three byte arrays.
 */
public interface Cipher2 {
    Cipher2 withKey(String p1);

    byte[] encrypt(byte[] p1, byte[] p2, byte[] p3);

    byte[] decrypt(byte[] p1, byte[] p2, byte[] p3);
}
