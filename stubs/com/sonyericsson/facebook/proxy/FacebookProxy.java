/*
 * Stand-in for the proxy library through which other parts reach the Graph API with the access
 * token that this app keeps. The token comes from the REQUEST_TOKEN -> UPDATE_TOKEN handshake
 * with FacebookTokenManager; requests go over HTTP to the Graph address, which the system
 * property facebook.graph.url can point elsewhere.
 */
package com.sonyericsson.facebook.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends Graph requests with the stored access token.
 */
public class FacebookProxy {

    /** System property that replaces the Graph address. */
    public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";

    private static final String DEFAULT_GRAPH_URL = "https://graph.facebook.com/";

    private static final String ACTION_REQUEST_TOKEN = "com.sonyericsson.facebook.intent.action.REQUEST_TOKEN";

    private static final String ACTION_UPDATE_TOKEN = "com.sonyericsson.facebook.intent.action.UPDATE_TOKEN";

    private static final String EXTRA_TOKEN = "com.sonyericsson.facebook.intent.extra.TOKEN";

    /**
     * Told of each token that FacebookTokenManager hands out.
     */
    public interface TokenListener {
        void onTokenUpdated(String token);

        void onInvalidToken();
    }

    /** Size of a profile picture. */
    public enum PictureType {
        SQUARE, LARGE
    }

    private volatile String mToken;

    private BroadcastReceiver mReceiver;

    /**
     * Listens for token updates and asks for the current token; null stops listening.
     */
    public synchronized void setTokenListener(final Context context, final TokenListener listener) {
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (listener != null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context receiverContext, final Intent intent) {
                    mToken = intent.getStringExtra(EXTRA_TOKEN);
                    if (mToken != null) {
                        listener.onTokenUpdated(mToken);
                    } else {
                        listener.onInvalidToken();
                    }
                }
            };
            context.registerReceiver(mReceiver, new IntentFilter(ACTION_UPDATE_TOKEN));
            context.sendBroadcast(new Intent(ACTION_REQUEST_TOKEN));
        }
    }

    /**
     * GETs a Graph path and returns the answer's text.
     */
    public String getGraphRequest(final String path, final List<NameValuePair> params) throws IOException {
        final HttpURLConnection connection = open(path + "?" + query(params));
        return read(connection);
    }

    /**
     * POSTs the parameters to a Graph path or address and returns the answer's text.
     */
    public String post(final String url, final List<NameValuePair> params) throws IOException {
        final HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        final OutputStream out = connection.getOutputStream();
        try {
            out.write(query(params).getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return read(connection);
    }

    /**
     * Downloads and decodes the profile picture of a user or page.
     */
    public Bitmap getProfilePicture(final String id, final PictureType type) throws IOException {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", type.name().toLowerCase()));
        final HttpURLConnection connection = open(id + "/picture?" + query(params));
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Picture answered " + connection.getResponseCode());
            }
            final InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(final String pathOrUrl) throws IOException {
        final String base = System.getProperty(GRAPH_URL_PROPERTY, DEFAULT_GRAPH_URL);
        String url = pathOrUrl.startsWith(DEFAULT_GRAPH_URL)
                ? pathOrUrl.substring(DEFAULT_GRAPH_URL.length()) : pathOrUrl;
        if (!url.contains("://")) {
            url = base + url;
        }
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private String query(final List<NameValuePair> params) throws IOException {
        final List<NameValuePair> all = new ArrayList<NameValuePair>();
        if (params != null) {
            all.addAll(params);
        }
        all.add(new BasicNameValuePair("access_token", mToken));
        final StringBuilder query = new StringBuilder();
        for (final NameValuePair pair : all) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
            if (pair.getValue() != null) {
                query.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }
        return query.toString();
    }

    private static String read(final HttpURLConnection connection) throws IOException {
        try {
            // Graph errors come as JSON with an error status; the caller parses them.
            final InputStream in = connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("No answer, status " + connection.getResponseCode());
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                final byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
