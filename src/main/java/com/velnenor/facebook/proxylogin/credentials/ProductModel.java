/*
 * Picks an encrypted key part from a caller's map by reading a device system property through
 * reflection and matching it to an enum constant. The public selectKey reads the property through
 * getProductModel and passes it, with the fixed development flag, to the package-private overload.
 * That overload does the lookup and can also be called within the package with any model and flag.
 * When the device model has no entry, the generic entry is used; a null map throws.
 */
package com.velnenor.facebook.proxylogin.credentials;

import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;

import android.util.Log;

import com.sonyericsson.facebook.proxylogin.Internals;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The helper classes around the product model system property.
 */
public class ProductModel {
    /**
     * Fixed at false, so the public selectKey always looks up the device model with generic
     * fallback and never the development entry.
     */
    private static final boolean USE_DEVELOPMENT_KEY = false;
    private static final String PROP_PRODUCT_MODEL = "ro.somc.social_product_model";
    /**
     * The enumeration of the acceptable values that you can set with the product model
     * property:ro.somc.social_product_model.
     * The PRODUCT_MODEL_* String must match the enumeration name.
     */
    public enum ProductModels {
        /** Key used while developing, when the development key is selected. */
        PRODUCT_MODEL_DEVELOPMENT,
        /**
         * Default key, used when no key exists for the given product model.
         */
        PRODUCT_MODEL_GENERIC,
        /** Key for a specific product model. */
        PRODUCT_MODEL_XPERIA,
        /** Key for a specific product model. */
        PRODUCT_MODEL_TABLET,
        /** Key for a specific product model. */
        PRODUCT_MODEL_WALKMAN
    }

    /**
     * Finds the proxy login key part that matches the product model.
     * @param keyMap
     * The map of product models to encrypted key parts.
     * <p><i>WARNING:</i> If this is {@code null}, a {@link RuntimeException} is thrown.</p>
     * @return The encrypted key part.
     */
    public static String selectKey(Map<ProductModels, String> keyMap) {
        return selectKey(keyMap, getProductModel(), USE_DEVELOPMENT_KEY);
    }
    /**
     * Finds the proxy login key part that matches the product model.
     * @param keyMap
     * The map of product models to encrypted key parts.
     * <p><i>WARNING:</i> If this is {@code null}, a {@link RuntimeException} is thrown.</p>
     * @param model
     * The product model enumeration.
     * @param useDevelopmentKey
     * {@code true} to use the development model,
     * {@code false} to use the given model and fall back to the generic model.
     * @return The encrypted key part.
     */
    static String selectKey(Map<ProductModels, String> keyMap, ProductModels model,
            boolean useDevelopmentKey) {
        // Stays null when neither the chosen entry nor the generic fallback exists, so callers
        // must handle a null key part.
        String keyPart = null;
        if (keyMap != null) {
            if (useDevelopmentKey) { // Used for the development phase
                keyPart = keyMap.get(ProductModels.PRODUCT_MODEL_DEVELOPMENT);
            } else {
                // Example: if the property names the tablet constant but the map holds only a
                // generic entry, this get returns null and the next step returns the generic part.
                keyPart = keyMap.get(model);
                if (keyPart == null) {
                    keyPart = keyMap.get(ProductModels.PRODUCT_MODEL_GENERIC);
                }
            }
            if (Internals.DEBUG) {
                Log.d(LOG_TAG, "Selected encrypted key, found:" + (keyPart != null));
            }
        } else {
            throw new RuntimeException("Product model map is null");
        }
        return keyPart;
    }

    /**
     * Finds out the product model enumeration that matches the given product model system property.
     * @return The product model enumeration, or
     * {@code null} if the property is missing, invalid or could not be read.
     */
    private static ProductModels getProductModel() {
        String pmString = null;
        ProductModels pm = null;
        try {
            // SystemProperties is reached through reflection, so any failure to find or call it
            // lands in the general catch below and yields null instead of an exception.
            Class<?> sysProp = Class.forName("android.os.SystemProperties");

            Method systemPropertiesGet = sysProp.getMethod("get", String.class);

            pmString = (String) systemPropertiesGet
                    .invoke(null, PROP_PRODUCT_MODEL);
            // valueOf needs the exact constant name, case included; a value naming no constant
            // throws IllegalArgumentException, which is logged as info and leaves pm null.
            pm = ProductModels.valueOf(pmString);
        } catch(IllegalArgumentException iae) {
            Log.i(LOG_TAG, "No valid product model found:" + pmString);
        } catch (Exception e) {
            Log.e(LOG_TAG,"Could not load the SystemProperties.get method", e);
        }
        return pm;
    }
}
