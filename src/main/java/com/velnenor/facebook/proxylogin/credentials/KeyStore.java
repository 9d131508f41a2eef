package com.velnenor.facebook.proxylogin.credentials;

import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;

import android.content.Context;
import android.util.Log;

import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manager of key and credential stores.
 */
public abstract class KeyStore {
    protected final Context mContext;

    /**
     * Class constructor.
     *
     * @param context Application context.
     */
    public KeyStore(Context context) {
        mContext = context;
    }

    /**
     * Get the API key.
     *
     * @param callingClass Name of the calling class.
     * @return Decrypted API key as a String.
     */
    public abstract String getKey(String callingClass);

    /**
     * Decrypt the cipher text.
     *
     * @param cipherText Hex encoded cipher text to be decrypted.
     * @param secretKey Decryption key.
     * @return Decrypted cipher text.
     */
    protected static String decrypt(String cipherText, SecretKeySpec secretKey) {
        if (cipherText == null) {
            throw new IllegalArgumentException("No text!");
        }
        if (secretKey == null) {
            throw new IllegalArgumentException("Secret key cannot be null :-(");
        }

        byte[] cipherTextArray = new BigInteger(cipherText, 16).toByteArray();
        byte[] plainText;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            plainText = cipher.doFinal(cipherTextArray);
            return new String(plainText, "UTF-8").trim();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not translate the key");
            throw new RuntimeException("Failed to decode key", e);
        }
    }
}
