/*
 * Turns a string into Base64 text and back using AES in CBC mode with PKCS5 padding. The key is
 * the SHA-256 digest of a fixed string, and the IV also comes from a fixed string. Every instance
 * is therefore set up identically, and text encrypted by one instance decrypts with any other. The
 * constructor prepares the ciphers, and encrypt and decrypt reuse them on every call.
 */
package com.telnolin.android.internal.theftprotection;

import android.util.Base64;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class encrypts and decrypts strings in a way that it looks obfuscated and random.
 * <p/>
 * This does not mean that it is prohibitively hard to decrypt the encoded string:
 * the key and IV are fixed in the code, protected only by DexProtector encryption.
 */
@StringEncryption
@ClassEncryption
public class PasswordTwoWayEncryption {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";

    private static final String CHARSET = "UTF-8";
    /**
     * These ciphers are created during construction, which is why the constructor declares
     * Exception.
     */
    private final Cipher writer = Cipher.getInstance(TRANSFORMATION);
    private final Cipher reader = Cipher.getInstance(TRANSFORMATION);
    private final Cipher keyWriter = Cipher.getInstance(KEY_TRANSFORMATION);

    private void initCiphers(String secureKey) throws Exception {
        IvParameterSpec ivSpec = getIv();
        SecretKeySpec secretKey = getSecretKey(secureKey);
        writer.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        reader.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        keyWriter.init(Cipher.ENCRYPT_MODE, secretKey);
    }

    private IvParameterSpec getIv() {
        // AES has a 16-byte block, so the IV is the first 16 bytes of the string; the string must
        // be at least that long or arraycopy throws.
        byte[] iv = new byte[writer.getBlockSize()];
        System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, writer.getBlockSize());
        return new IvParameterSpec(iv);
    }

    private static SecretKeySpec getSecretKey(String key) throws Exception {
        byte[] keyBytes = createKeyBytes(key);
        return new SecretKeySpec(keyBytes, TRANSFORMATION);
    }

    private static byte[] createKeyBytes(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
        messageDigest.reset();
        // The 32-byte digest of the UTF-8 bytes becomes the key, giving an AES-256 key for any
        // input length.
        return messageDigest.digest(key.getBytes(CHARSET));
    }

    private static byte[] convert(Cipher cipher, byte[] input) throws Exception {
        // doFinal also returns the cipher to its initialized state, so the same cipher can handle
        // the next call.
        return cipher.doFinal(input);
    }

    public PasswordTwoWayEncryption() throws Exception {
        initCiphers("PLACEHOLDER_SECRET_KEY");
    }

    public String encrypt(String value) throws Exception {
        byte[] securedValue = convert(writer, value.getBytes(CHARSET));
        return Base64.encodeToString(securedValue, Base64.NO_WRAP);
    }

    public String decrypt(String securedEncodedValue) throws Exception {
        // Input that is not valid Base64, or that fails to decrypt or unpad, throws; Password
        // turns this into null.
        byte[] securedValue = Base64.decode(securedEncodedValue, Base64.NO_WRAP);
        byte[] value = convert(reader, securedValue);
        return new String(value, CHARSET);
    }

}
