/*
 * Obtains the API key by binding to a credential manager service. It picks the encrypted key for
 * the device's product model, binds, and waits up to 10 seconds on a latch. When the service
 * connects, the Connection callback requests a credential, turns it into a 24-byte AES key,
 * decrypts the chosen key into mDecryptedKey and counts the latch down. The caller then unbinds
 * and returns that field, which is null on any failure or timeout. mKey, mDecryptedKey and mLatch
 * are shared between the caller and the callback. Service callbacks are delivered on the main
 * thread, so the waiting call has to run on another thread to be released before the timeout.
 */
package com.velnenor.facebook.proxylogin.credentials;

import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService;
import com.sonyericsson.facebook.proxylogin.Internals;
import com.velnenor.facebook.proxylogin.credentials.ProductModel.ProductModels;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

/**
 * Manager of credential stores.
 */
public class KeyStoreCredentialManager extends KeyStore {

    /**
     * One Connection is created in the constructor and reused for every bind and unbind.
     */
    protected ServiceConnection mServiceConnection;
    /**
     * Hex-encoded encrypted key chosen in getKey and read by onServiceConnected.
     */
    protected String mKey;
    /**
     * Reset to null at the start of each call and again on connect, so null after the wait means
     * no key was obtained.
     */
    protected String mDecryptedKey;
    /**
     * Status that getCredential returns on success.
     */
    protected final static int RESULT_OK = 0;
    /**
     * A new latch with count 1 is made for each request. Both connect and disconnect count it
     * down.
     */
    protected CountDownLatch mLatch;

    public static final String CLIENT_ID_TEST_KEY_FOR_CREDENTIAL = "";

    /**
     * Maps each product model to its encrypted key. The map is unmodifiable after the initializer
     * runs.
     */
    private static final Map<ProductModels, String> mApiKeyMap =
            Collections
                    .unmodifiableMap(new HashMap<ProductModels, String>() {
                        private static final long serialVersionUID = 4611756368623230851L;

                        {
                            put(ProductModels.PRODUCT_MODEL_DEVELOPMENT, "");
                            put(ProductModels.PRODUCT_MODEL_XPERIA,
                                    ENCRYPTED_API_KEY_XPERIA);
                            put(ProductModels.PRODUCT_MODEL_TABLET,
                                    ENCRYPTED_API_KEY_TABLET);
                            put(ProductModels.PRODUCT_MODEL_WALKMAN,
                                    ENCRYPTED_API_KEY_WALKMAN);
                            // GENERIC copies the XPERIA entry through get, so this put must stay
                            // after the XPERIA put.
                            put(ProductModels.PRODUCT_MODEL_GENERIC,
                                    get(ProductModels.PRODUCT_MODEL_XPERIA));
                        }

                        // These are compile-time constant strings, so the initializer above may
                        // use them before their declaration.
                        private static final String ENCRYPTED_API_KEY_XPERIA = "";
                        private static final String ENCRYPTED_API_KEY_TABLET = "";
                        private static final String ENCRYPTED_API_KEY_WALKMAN = "";
                    });

    public KeyStoreCredentialManager(Context context) {
        super(context);
        // Connection is an inner class, so its callbacks write mDecryptedKey and read mKey and
        // mLatch of this instance.
        mServiceConnection = new Connection();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnenor.facebook.proxylogin.credentials.KeyStore#getKey(java.
     * lang.String)
     */
    @Override
    public String getKey(String callingClass) {
        // mKey must be set before binding because the connect callback decrypts it.
        mKey = ProductModel.selectKey(mApiKeyMap);
        return getKeyInternal(callingClass);
    }

    /**
     * Internal to get the key.
     *
     * @param callingClass Name of the calling class.
     * @return Decrypted API key, or null if it could not be fetched
     */
    protected String getKeyInternal(String callingClass) {
        mDecryptedKey = null;
        // The latch is created before binding so the callback counts down this request's latch.
        mLatch = new CountDownLatch(1);
        bindService(mContext, callingClass);
        try {
            // Waits at most 10 seconds. On a timeout or interrupt only a log is written, and
            // whatever mDecryptedKey holds is returned.
            if (!mLatch.await(10, TimeUnit.SECONDS)) {
                Log.e(LOG_TAG, "Credential Manager time out.");
            }
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Credential Manager connection interrupted:"
                    + e.getMessage());
        }
        // Unbinds on every path after the wait, including timeouts.
        mContext.unbindService(mServiceConnection);
        return mDecryptedKey;
    }

    /**
     * Bind to the Credential Manager service.
     * 
     * @param context the context used to bind
     * @param callingClass Name of the calling class.
     */
    protected void bindService(Context context, String callingClass) {
        // The intent action is the AIDL interface's fully qualified name. The extras tell the
        // service which class and package are asking.
        final Intent cmsIntent = new Intent(ICredentialManagerIpcService.class.getName());
        cmsIntent.putExtra("callingClass", callingClass);
        cmsIntent.putExtra("callingPackage", context.getPackageName());
        // When binding fails no callback arrives, so getKeyInternal waits the full 10 seconds and
        // returns null.
        if (!context.bindService(cmsIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(LOG_TAG, "Error in connecting to Credential Manager Service.");
        }
    }

    protected class Connection implements ServiceConnection {
        /**
         * Cached across connections and cleared on disconnect.
         */
        ICredentialManagerIpcService mCredMgrService = null;

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {

            if (Internals.DEBUG) {
                Log.d(LOG_TAG, "Credential Manager service connected.");
            }
            if (Internals.DEBUG) {
                Log.d(LOG_TAG, "ComponentName:" + className);
            }
            if (Internals.DEBUG) {
                Log.d(LOG_TAG, "IBinder:" + service);
            }
            mDecryptedKey = null;
            if (mCredMgrService == null) {
                mCredMgrService = ICredentialManagerIpcService.Stub.asInterface(service);
            }
            if (mCredMgrService == null) {
                throw new NullPointerException("Binder may not be null.");
            }
            try {
                // One-element array used as an out parameter that the service fills with the
                // credential.
                String[] credArr = new String[1];
                int credMgrResult = mCredMgrService.getCredential(
                            "", credArr);
                if (credMgrResult == RESULT_OK) {
                    // A 21-byte credential becomes a 24-byte key, which gives AES-192.
                    SecretKeySpec secretKeySpec = new SecretKeySpec(
                            getKeyAsByteArr(credArr[0]),
                            "AES");
                    // decrypt wraps cipher failures in a RuntimeException, which the last catch
                    // below handles.
                    mDecryptedKey = decrypt(mKey, secretKeySpec);
                } else {
                    Log.e(LOG_TAG, "Error calling CredentialManager "
                            + "getCredential(), returns:" + credMgrResult);
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Error calling credential service:" + e.getMessage());
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, "UnsupportedEncodingException:" + e.getMessage());
            } catch (IllegalArgumentException e) {
                // This catch must precede the RuntimeException catch because
                // IllegalArgumentException is its subclass. Java rejects the reverse order.
                Log.e(LOG_TAG, "IllegalArgumentException:" + e.getMessage());
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Could not decrypt the key:" + e.getMessage());
            } finally {
                // Counts down on every outcome of the try, so the caller is released as soon as
                // the callback finishes.
                mLatch.countDown();
            }
        }

        @Override
        public void onServiceDisconnected(
                ComponentName className) {
            // Releasing here keeps a caller from waiting out the timeout when the service goes
            // away. mDecryptedKey keeps its value.
            mLatch.countDown();
            mCredMgrService = null;
            if (Internals.DEBUG) {
                Log.d(LOG_TAG, "Credential Manager service disconnected.");
            }
        }

        // Pads the 21 byte credential to a 24 byte AES key
        private byte[] getKeyAsByteArr(String key) throws UnsupportedEncodingException {
            byte[] byteArray = key.getBytes("UTF-8");
            // The check counts UTF-8 bytes, not characters. A 21-character credential containing
            // non-ASCII characters encodes to more than 21 bytes and is rejected.
            if (byteArray.length != 21) {
                throw new UnsupportedEncodingException("Unexpected key size.");
            }
            // Bytes 0 to 20 hold the credential and bytes 21 to 23 hold three fixed values.
            byte[] paddedArr = new byte[24];
            System.arraycopy(byteArray, 0, paddedArr, 0, byteArray.length);
            paddedArr[0 + byteArray.length] = (byte) 21;
            paddedArr[1 + byteArray.length] = (byte) 86;
            paddedArr[2 + byteArray.length] = (byte) 87;
            return paddedArr;
        }
    }
}
