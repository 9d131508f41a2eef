/*
 * Stand-in for the Facebook SDK's helpers: cookie clearing and Graph answer parsing.
 */
package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the sign-in and for Graph answers.
 */
public final class Util {

    private Util() {
    }

    /**
     * Clears the web view's cookies, so that no earlier session is used again.
     */
    public static void clearCookies(final Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Parses a Graph answer; an answer holding an error object throws FacebookError.
     */
    public static JSONObject parseJson(final String response) throws JSONException, FacebookError {
        final JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            final JSONObject error = json.optJSONObject("error");
            throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
        }
        return json;
    }
}
