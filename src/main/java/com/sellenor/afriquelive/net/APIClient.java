package com.sellenor.afriquelive.net;

import okhttp3.OkHttpClient;

/**
 * Thin static entry point; it holds no client of its own.
 */
public class APIClient {

    /**
     * Hands on FeedAgent's shared client, so every caller uses the one instance (and the one
     * dispatcher that FeedAgent.cancelPending scans).
     */
    public static OkHttpClient getOkHttpClient() {
        return FeedAgent.getOkHttpClient();
    }
}
