/*
 * Keeps one password under two storage keys: keyNotHashed holds the value reversibly encrypted by
 * PasswordTwoWayEncryption, and keyHashed holds a hex MD5 hash, with "" meaning empty.
 * savePassword always writes the encrypted form and clears the hash. equalsSavedPassword checks
 * against whichever form is present, and when a hash matches it rewrites the password into the
 * encrypted form.
 */
package com.telnolin.android.internal.theftprotection;

import android.content.Context;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.storage.StringStorageKey;
import com.telnolin.android.theftprotection.NoIkarusPasswordAvailableException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Saves and reads password for the own app.
 * <p/>
 * Provides methods to compare any password String with the saved one.
 */
@StringEncryption
@ClassEncryption
public final class Password {

    private final StringStorageKey keyNotHashed;
    private final StringStorageKey keyHashed;

    public Password(StringStorageKey keyNotHashed, StringStorageKey keyHashed) {
        assert keyNotHashed != null : "key cannot be null";
        assert keyHashed != null : "key cannot be null";

        this.keyNotHashed = keyNotHashed;
        this.keyHashed = keyHashed;
    }

    /**
     * Hashes the given plainPassword.
     * <p/>
     * Returns an empty string on failure
     */
    private static String hash(String plainPassword) {
        assert plainPassword != null : "plain password cannot be null";

        try {
            // The empty password is not hashed; it maps to "" and thus never
            // matches a saved hash.
            if (plainPassword.equals("")) {
                return "";
            }
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash of non-ASCII input depends
            // on it.
            messageDigest.update(plainPassword.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte hash : messageDigest.digest()) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps two with a leading
                // zero. For example, byte 0x0a gives 266, then "10a", then "0a", and byte -1 gives
                // 511, then "1ff", then "ff". The 16-byte digest thus becomes 32 characters.
                hexString.append(Integer.toString((hash & 0xff) + 0x100, 16).substring(1));
            }
            final String result = hexString.toString();
            if (result.equals("")) {
                Log.e("Hashing produced empty string");
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            Log.e("Hashing failed", e);
            return "";
        }
    }

    private static String encryptTwoWay(String plainPassword) {
        assert plainPassword != null : "plain password cannot be null";

        String encryptedPassword;
        try {
            // Each call makes a new instance, so its ciphers are never shared between callers.
            encryptedPassword = new PasswordTwoWayEncryption().encrypt(plainPassword);
        } catch (Exception e) {
            // Any failure, including one in the constructor, yields null instead of an exception,
            // so callers get null back.
            encryptedPassword = null;
            Log.e("Could not encrypt password", e);
        }

        return encryptedPassword;
    }

    private String decryptTwoWay(String encryptedPassword, Context context) {
        assert encryptedPassword != null : "encrypted password cannot be null";

        String plainPassword;
        try {
            plainPassword = new PasswordTwoWayEncryption().decrypt(encryptedPassword);
        } catch (Exception e) {
            // A malformed or undecryptable value yields null; equalsSavedPassword then compares
            // against null and returns false.
            plainPassword = null;
            Log.e("Could not decrypt password", e);
        }
        return plainPassword;
    }

    public String getDecryptedPassword(Context context) {
        assert context != null : "context cannot be null";

        return decryptTwoWay(keyNotHashed.get(context), context);
    }

    /**
     * If there is no password saved in the app, an exception is thrown.
     */
    public boolean equalsSavedPassword(Context context, String plainPasswordString) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (plainPasswordString == null) {
            throw new NullPointerException("plainPasswordString cannot be null");
        }
        if (!isPasswordSaved(context)) {
            throw new NoIkarusPasswordAvailableException();
        }

        String savedHash = keyHashed.get(context);
        // With no hash stored, the password exists only in encrypted form, so the plain entry is
        // compared with its decryption.
        if (savedHash.equals("")) {
            return plainPasswordString.equals(decryptTwoWay(keyNotHashed.get(context), context));
        } else {
            // After a match is rewritten, the next call finds savedHash empty and takes the
            // decryption branch above.
            boolean match = hash(plainPasswordString).equals(savedHash);
            if (match) {
                keyNotHashed.set(context, encryptTwoWay(plainPasswordString));
                keyHashed.set(context, "");
            }
            return match;
        }
    }

    public boolean isPasswordSaved(Context context) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        // Either key being non-empty counts, so a password stored in only one form is still seen
        // as saved.
        return !keyHashed.get(context).equals("") || !keyNotHashed.get(context).equals("");
    }

    public void clearPassword(Context context) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        keyNotHashed.set(context, "");
        keyHashed.set(context, "");
    }

    public void savePassword(Context context, String plainPasswordString) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (plainPasswordString == null) {
            throw new NullPointerException("plainPasswordString cannot be null");
        }

        String encryptedString = encryptTwoWay(plainPasswordString);
        keyNotHashed.set(context, encryptedString);
        // Clearing the hash makes the encrypted value the one equalsSavedPassword consults.
        keyHashed.set(context, "");
    }

    public boolean isHashSaved(Context context) {
        assert context != null : "context cannot be null";

        // This is true only while a hash remains; equalsSavedPassword clears it after the first
        // matching entry.
        return !keyHashed.get(context).equals("");
    }

    public String getHash(Context context) {
        assert context != null : "context cannot be null";

        return keyHashed.get(context);
    }

}
