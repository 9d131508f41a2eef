/*
 * Supplies the API key without any service. It picks the hex-encoded encrypted key for the
 * device's product model from a fixed map. It then decrypts that key with KeyStore.decrypt, using
 * a 16-byte AES key built in code. The callingClass argument is ignored, and a failed decrypt
 * surfaces as the RuntimeException thrown by decrypt.
 */
package com.velnenor.facebook.proxylogin.credentials;

import android.content.Context;

import com.velnenor.facebook.proxylogin.credentials.ProductModel.ProductModels;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

/**
 * Local credential store.
 */
public class KeyStoreLocal extends KeyStore {

    /**
     * Maps each product model to its encrypted key. The map is unmodifiable once built.
     */
    private static final Map<ProductModels, String> mApiKeyMap =
            Collections
                    .unmodifiableMap(new HashMap<ProductModels, String>() {
                        private static final long serialVersionUID = -224102149263575980L;

                        {
                            put(ProductModels.PRODUCT_MODEL_DEVELOPMENT, "53828521cf658c24b2dc061872523fd5");
                            put(ProductModels.PRODUCT_MODEL_XPERIA,
                                    ENCRYPTED_API_KEY_XPERIA);
                            put(ProductModels.PRODUCT_MODEL_TABLET,
                                    ENCRYPTED_API_KEY_TABLET);
                            put(ProductModels.PRODUCT_MODEL_WALKMAN,
                                    ENCRYPTED_API_KEY_WALKMAN);
                            // GENERIC reuses the XPERIA value through get, so it must be put after
                            // XPERIA.
                            put(ProductModels.PRODUCT_MODEL_GENERIC,
                                    get(ProductModels.PRODUCT_MODEL_XPERIA));
                        }

                        // Compile-time constants, which makes their use in the initializer above
                        // legal despite the later declaration.
                        private static final String ENCRYPTED_API_KEY_XPERIA = "693e23ca7213fca5611bebaa833e3774";
                        private static final String ENCRYPTED_API_KEY_TABLET = "5bfa7452936edb49cfc025d0b6318484";
                        private static final String ENCRYPTED_API_KEY_WALKMAN = "5164de79e7c90b1be16845f6147d1329";
                    });

    /**
     * Class constructor.
     *
     * @param context Application context.
     */
    public KeyStoreLocal(Context context) {
        super(context);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.velnenor.facebook.proxylogin.credentials.KeyStore#getKey(java.lang
     * .String)
     */
    @Override
    public String getKey(String callingClass) {
        // ProductModel.selectKey chooses the entry from this map, and that entry is decrypted
        // directly.
        return getKeyLocal(ProductModel.selectKey(mApiKeyMap));
    }

    /**
     * Get key.
     *
     * @param key Encrypted key.
     * @return Decrypted key.
     */
    protected String getKeyLocal(String key) {
        // This method is protected, so a subclass can override it to change how the selected key
        // is turned into plain text.
        return getDecryptedKey(key);
    }

    private String getDecryptedKey(String key) {
        // The 16-byte key gives AES-128, and it is rebuilt on every call.
        SecretKeySpec secretKey = new SecretKeySpec(
                new byte[]{0x65, 0x15, 0x34, 0x6F, 0x6C, 0x2a, 0x71, 0x7A,
                        0x45, 0x0F, 0x6e, 0x44, 0x3b, 0x69, 0x47, 0x74},
                "AES");
        return decrypt(key, secretKey);
    }
}
