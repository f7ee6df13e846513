/*
 * Wraps the javax.crypto Cipher as the suite's "cipher" service. The public constructor only
 * checks that the API exists, and getInstance builds a separate instance bound to one
 * transformation and its Cipher. On that instance, encrypt and decrypt each re-initialise the
 * Cipher from the given key bytes and optional IV. They then run doFinal into an oversized buffer
 * and return only the bytes produced. The lifecycle hooks do nothing, and each failure is logged
 * and turns into a null result.
 */
package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher backed by javax.crypto; each instance from getInstance holds one transformation.
 */
public class JsrCipher implements SuiteService, DataCipher
{
    /**
     * Null on the instance made by the public constructor, so encrypt and decrypt on that instance
     * fail and return null; set only by the private constructor.
     */
    private Cipher cipher;
    private String transformation;
    /**
     * Unit used to size output buffers; starts at 64 and is raised to the encoded key length when
     * an RSA key is longer, never lowered.
     */
    private int blockSize = 64;
    
    public JsrCipher() {
        // check existence of crypto api
        try {
            // Loading the class by name makes a missing crypto API fail here, when the service is
            // created, instead of on first use.
            Class.forName("javax.crypto.Cipher");
        } 
        catch (Throwable e) {
            throw new RuntimeException("JSR-177 crypto not supported");
        }
    }
    
    private JsrCipher(Cipher cipher, String transformation) {
        this.cipher = cipher;
        this.transformation = transformation;
    }
    
    public final void onCreate(Suite s) {
    }
    
    public final void onStart(Suite s) {
    }
    
    public final void onFinish(Suite s) {
    }
    
    public final void onUpdate(Suite s) {
    }
    
    public final boolean supports(String interfaceName) {
        return "cipher".equals(interfaceName);
    }
    
    /**
     * Null, empty, unknown or unsupported transformations return null; each success wraps a fresh
     * Cipher in a new instance.
     */
    public final DataCipher getInstance(String transformation) {
        if (transformation != null && transformation.length() > 0) {
            try
            {
                Cipher cipher = Cipher.getInstance(transformation);
                if (cipher == null) {
                    Logger.logLine("create cipher, getInstance returns null");
                    return null;
                }
                return new JsrCipher(cipher, transformation);
            }
            catch (Exception e) {
                Logger.logError("create cipher", e);
                return null;
            }
        }
        return null;
    }
    
    private void initCipher(int mode, byte[] key, byte[] iv) 
        throws InvalidAlgorithmParameterException, 
               InvalidKeyException, 
               NoSuchAlgorithmException, 
               InvalidKeySpecException
    {
        // The key algorithm is the text before the first '/': "AES/CBC/PKCS5Padding" gives "AES",
        // and a bare "RSA" stays "RSA".
        int i = transformation.indexOf('/');
        String key_algorithm = (i != -1) ? 
            transformation.substring(0, i) : 
            transformation;
        
        // RSA key bytes are decoded as an X.509 encoded public key; any other algorithm uses the
        // raw bytes directly as a secret key.
        boolean isPublicKey = key_algorithm.equals("RSA");
        
        Key keyObj = isPublicKey ? 
            KeyFactory.getInstance(key_algorithm).generatePublic(new X509EncodedKeySpec(key)) : 
            new SecretKeySpec(key, 0, key.length, key_algorithm);
            
        IvParameterSpec ivObj = (iv != null) ?
            new IvParameterSpec(iv, 0, iv.length) :
            null;

        // E.g. a 300-byte encoded key sets blockSize to 300, and later calls on this instance keep
        // sizing buffers with it even for shorter keys.
        if (isPublicKey && key.length > blockSize) {
            blockSize = key.length;
        }

        if (ivObj == null) {
            cipher.init(mode, keyObj);
        }
        else {
            cipher.init(mode, keyObj, ivObj);
        }
    }
    
    private static byte[] copyPrefix(int n, byte[] data) {
        byte[] output = new byte[n];
        System.arraycopy(data, 0, output, 0, n);
        return output;        
    }
    
    public final byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
        try
        {
            // Each call re-initialises the Cipher, so key and IV may differ from call to call.
            initCipher(Cipher.ENCRYPT_MODE, key, iv);

            // Rounds the input up past its last whole block, leaving room for a padding block, e.g.
            // 64 or 70 bytes with blockSize 64 -> 128-byte buffer.
            byte[] buffer = new byte[(data.length / blockSize + 1) * blockSize];
            int n = cipher.doFinal(data, 0, data.length, buffer, 0);
            return copyPrefix(n, buffer);
        }
        catch (Exception e) {
            Logger.logError("cipher encode", e);
            return null;
        }
    }
    
    public final byte[] decrypt(byte[] key, byte[] iv, byte[] data) {
        try
        {
            initCipher(Cipher.DECRYPT_MODE, key, iv);
            
            // Same rounding as encrypt; any failure returns null.
            byte[] buffer = new byte[(data.length / blockSize + 1) * blockSize];
            int n = cipher.doFinal(data, 0, data.length, buffer, 0);
            return copyPrefix(n, buffer);
        }
        catch (Exception e) {
            Logger.logError("cipher decode", e);
            return null;
        }
    }
}
