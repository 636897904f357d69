/*
 * Lazily builds one Apache DefaultHttpClient for the whole process and hands it out. The getter is
 * synchronized, so concurrent first calls see the same instance.
 */
package com.sellenor.afriquelive.net;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * One DefaultHttpClient shared by all threads, over a thread-safe connection manager.
 */
public class HttpClientFactory {

    private static DefaultHttpClient client;

    public static synchronized DefaultHttpClient getThreadSafeClient() {
        if (client != null)
            return client;

        // This first client only supplies the default params and its scheme registry. It is then
        // replaced by a client over a ThreadSafeClientConnManager, so threads can share
        // connections.
        client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();
        SchemeRegistry registry = mgr.getSchemeRegistry();
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        return client;
    }
}
