/*
 * Holds the two OkHttp clients the app shares; init must run before client() or videoClient() is
 * used, since both return null until then. The video client comes from newBuilder, so it shares
 * the API client's connection pool and dispatcher and differs only in its longer read timeout.
 */
package com.brabedor.droid.net;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** Shared HTTP clients: one for the API and images, one for video. */
public final class Net {

    /** Sent with every request. */
    public static final String USER_AGENT = "BrabeDor/1.0 (Android)";

    static OkHttpClient client;
    static OkHttpClient videoClient;

    private Net() {}

    /** Builds the clients once; later calls keep them. */
    public static synchronized void init(Context context) {
        if (client != null) return;
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // Segments are large: longer reads. Redirects to mirrors are followed, as OkHttp does by default.
        videoClient = client.newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public static OkHttpClient client() {
        return client;
    }

    public static OkHttpClient videoClient() {
        return videoClient;
    }
}
