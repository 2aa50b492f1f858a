package com.galnovio.gfan.common.network;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * The app's HTTP client over Apache httpclient: pooled plain-http connections, timeouts, and a
 * proxy that can be switched on and off while it runs. Answers are handed over as they come: a gzip body is
 * left to the caller, which reads the Content-Encoding itself.
 */
public final class AndroidHttpClient {

    private static final int TIMEOUT = 20 * 1000;

    private final CloseableHttpClient mClient;

    private final PoolingHttpClientConnectionManager mConnections;

    private volatile HttpHost mProxy;

    private volatile boolean mClosed;

    private AndroidHttpClient(String userAgent) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT)
                .setSocketTimeout(TIMEOUT)
                .setConnectionRequestTimeout(TIMEOUT)
                .build();
        // Plain http only: httpclient's SSL socket factory does not load next to the older
        // org.apache.http classes of the Android platform.
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .build()) {
            @Override
            public void releaseConnection(HttpClientConnection managedConn, Object state,
                    long keepalive, TimeUnit tunit) {
                super.releaseConnection(managedConn, state, keepalive, tunit);
                if (mClosed) {
                    closeIdleConnections(0, TimeUnit.MILLISECONDS);
                }
            }
        };
        connections.setMaxTotal(20);
        connections.setDefaultMaxPerRoute(10);
        mConnections = connections;
        mClient = HttpClientBuilder.create()
                .setUserAgent(userAgent)
                .setDefaultRequestConfig(config)
                .setConnectionManager(connections)
                .disableContentCompression()
                .setRoutePlanner(new DefaultRoutePlanner(DefaultSchemePortResolver.INSTANCE) {
                    @Override
                    protected HttpHost determineProxy(HttpHost target, HttpRequest request,
                            HttpContext context) throws HttpException {
                        return mProxy;
                    }
                })
                .build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    /**
     * Sends the following requests through the proxy.
     */
    public void useProxyConnection(HttpHost proxy) {
        mProxy = proxy;
    }

    /**
     * Connects directly again.
     */
    public void useDefaultConnection() {
        mProxy = null;
    }

    /**
     * Lets go of the idle connections, and of each one handed back after this. Requests already handed this client (the exit report and
     * the favourites sync sent just before the app closes it) still finish on it.
     */
    public void close() {
        mClosed = true;
        mConnections.closeIdleConnections(0, TimeUnit.MILLISECONDS);
    }
}
