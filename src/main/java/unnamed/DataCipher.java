package unnamed;

/**
 * Returns an instance for one transformation, whose encrypt and decrypt each take the key, the IV
 * and the data.
 */
public interface DataCipher {
    DataCipher getInstance(String transformation);

    /**
     * The key and IV come with each call, so one instance can serve several keys.
     */
    byte[] encrypt(byte[] key, byte[] iv, byte[] data);

    byte[] decrypt(byte[] key, byte[] iv, byte[] data);
}
