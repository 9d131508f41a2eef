package com.velnenor.facebook.proxylogin.credentials;

import android.content.Context;

/**
 * Factory for credential stores.
 */
public class KeyStoreFactory {

    private static boolean DISABLED = false;

    /**
     * Creates a new KeyStore object.
     *
     * @param context Application context.
     * @return KeyStore object.
     */
    public static KeyStore create(Context context) {
        if (DISABLED || !checkCredentialManagerExists(context)) {
            return new KeyStoreLocal(context);
        }
        return new KeyStoreCredentialManager(context);
    }

    /**
     * Check if CredentialManager exist.
     *
     * @param context Application context.
     * @return boolean True if exists,
     *         otherwise returns false.
     */
    private static boolean checkCredentialManagerExists(Context context) {
        // The check is disabled, so the local key store is always used
        return false;
    }
}
