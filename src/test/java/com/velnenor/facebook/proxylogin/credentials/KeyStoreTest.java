/*
 * Tests how the app id key is chosen and decrypted for each product model. appId builds a key
 * store for the application and asks it for the key under LoginActivity's class name. The model
 * comes from the system property ro.somc.social_product_model, overridden case by case. The second
 * test drives KeyStoreCredentialManager's service connection directly with a credential service
 * defined in the test. The third checks the fallback rules of ProductModel.selectKey.
 */
package com.velnenor.facebook.proxylogin.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService;
import com.sonyericsson.facebook.proxylogin.LoginActivity;
import com.velnenor.facebook.proxylogin.credentials.ProductModel.ProductModels;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {

    private static String appId() {
        return KeyStoreFactory.create(RuntimeEnvironment.getApplication()).getKey(LoginActivity.class.getName());
    }

    @Test
    public void appIdIsDecryptedForEachModelOrTheGenericEntry() {
        for (ProductModels model : ProductModels.values()) {
            ShadowSystemProperties.override("ro.somc.social_product_model", model.name());
            // Every model must yield an all-digit key; the model name is the failure message.
            assertTrue(model.name(), appId().matches("[0-9]+"));
        }
        ShadowSystemProperties.override("ro.somc.social_product_model", "PRODUCT_MODEL_XPERIA");
        assertEquals("482915736104729", appId());
        ShadowSystemProperties.override("ro.somc.social_product_model", "unknown");
        // A model name outside the enum gets the same key as PRODUCT_MODEL_XPERIA.
        assertEquals("482915736104729", appId());
    }

    @Test
    public void aCredentialThatDoesNotDecryptTheKeyGivesNoKey() {
        final KeyStoreCredentialManager manager = new KeyStoreCredentialManager(RuntimeEnvironment.getApplication());
        // The key and latch are set by hand, and the connection callback is invoked directly
        // instead of binding to a service.
        manager.mKey = "11223344556677889900aabbccddeeff";
        manager.mLatch = new CountDownLatch(1);
        manager.mServiceConnection.onServiceConnected(null, new ICredentialManagerIpcService.Stub() {
            @Override
            public int getCredential(final String credentialId, final String[] credential) {
                // The service fills the out array's first slot and returns 0.
                credential[0] = "a wrong credential..!";
                return 0;
            }
        });
        // The key does not decrypt, so mDecryptedKey stays null, yet the latch is still counted
        // down to 0 and a waiter is not left blocked.
        assertNull(manager.mDecryptedKey);
        assertEquals(0, manager.mLatch.getCount());
    }

    @Test
    public void keyIsSelectedByModelWithGenericAndDevelopmentEntries() {
        final Map<ProductModels, String> keys = new EnumMap<ProductModels, String>(ProductModels.class);
        keys.put(ProductModels.PRODUCT_MODEL_XPERIA, "x");
        keys.put(ProductModels.PRODUCT_MODEL_DEVELOPMENT, "d");
        // Without a GENERIC entry, a model with no key of its own gets null.
        assertNull(ProductModel.selectKey(keys, ProductModels.PRODUCT_MODEL_TABLET, false));
        keys.put(ProductModels.PRODUCT_MODEL_GENERIC, "g");
        assertEquals("x", ProductModel.selectKey(keys, ProductModels.PRODUCT_MODEL_XPERIA, false));
        // TABLET has no entry, so it falls back to GENERIC, as a null model does. The development
        // flag picks DEVELOPMENT even over the model's own key.
        assertEquals("g", ProductModel.selectKey(keys, ProductModels.PRODUCT_MODEL_TABLET, false));
        assertEquals("g", ProductModel.selectKey(keys, null, false));
        assertEquals("d", ProductModel.selectKey(keys, ProductModels.PRODUCT_MODEL_XPERIA, true));
        try {
            // A null map throws a RuntimeException with exactly this message.
            ProductModel.selectKey(null, ProductModels.PRODUCT_MODEL_XPERIA, false);
            throw new AssertionError("no exception for a null map");
        } catch (RuntimeException expected) {
            assertEquals("Product model map is null", expected.getMessage());
        }
    }
}
