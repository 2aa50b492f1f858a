package com.galnovio.gfan.common.network;

/**
 * Holds the one HTTP client the API tasks share. After close() the next getHttpClient() makes a
 * new one.
 */
public class HttpClientFactory {

    private static final String USER_AGENT = "GfanMobile";

    private static HttpClientFactory sInstance;

    private AndroidHttpClient mClient;

    private HttpClientFactory() {
    }

    public static synchronized HttpClientFactory get() {
        if (sInstance == null) {
            sInstance = new HttpClientFactory();
        }
        return sInstance;
    }

    public synchronized AndroidHttpClient getHttpClient() {
        if (mClient == null) {
            mClient = AndroidHttpClient.newInstance(USER_AGENT);
        }
        return mClient;
    }

    /**
     * Closes the client's idle connections; requests already given it still finish.
     */
    public synchronized void close() {
        if (mClient != null) {
            mClient.close();
            mClient = null;
        }
    }
}
