/*
 * Holds the shared constants: the two account types, the token intent actions and extra, the
 * Facebook API base addresses, the log tag and the DEBUG switch.
 */
package com.sonyericsson.facebook.proxylogin;

import android.os.Build;

public interface Internals {
    String FACEBOOK_ACCOUNT_TYPE = "com.facebook.auth.login";

    String SEMC_ACCOUNT_TYPE = "com.sonyericsson.facebook.account";

    String ACTION_REQUEST_TOKEN = "com.sonyericsson.facebook.intent.action.REQUEST_TOKEN";

    String ACTION_UPDATE_TOKEN = "com.sonyericsson.facebook.intent.action.UPDATE_TOKEN";

    String ACTION_STORE_TOKEN = "com.sonyericsson.facebook.intent.action.STORE_TOKEN";

    String EXTRA_TOKEN = "com.sonyericsson.facebook.intent.extra.TOKEN";

    String GRAPH_BASE_URI = "https://graph.facebook.com/";

    String REST_BASE_URI = "https://api.facebook.com/method/";

    String LOG_TAG = "SomcFbProxy";

    /**
     * True only on userdebug and eng builds, so the debug logging guarded by it is off on user
     * builds.
     */
    boolean DEBUG = Build.TYPE.contentEquals("userdebug") || Build.TYPE.contentEquals("eng");
}
