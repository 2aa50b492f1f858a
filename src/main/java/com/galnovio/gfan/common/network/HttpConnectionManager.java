/*
 * Opens HttpURLConnection objects for ApiRequest values through one shared manager, sending them
 * through the mobile network's default proxy when one is set. Callers first call buildConnection,
 * which applies the headers and method and connects. They then pass that connection to execute,
 * which writes the body, reads the status and body stream into an ApiResponse, and rejects a
 * response whose final host differs from the requested one. Keep-alive is switched off for the
 * whole process when the singleton is created.
 */
package com.galnovio.gfan.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnovio.gfan.common.util.Utils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * 链接管理类
 */
public class HttpConnectionManager {

    /*
     * 检测移动网络下的代理设置
     */
    public static Proxy detectProxy(Context context) {
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = cm.getActiveNetworkInfo();
    	// Only an available mobile connection is checked; Wi-Fi or no active network falls through
    	// to NO_PROXY.
    	if (info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            String proxyHost = android.net.Proxy.getDefaultHost();
            int port = android.net.Proxy.getDefaultPort();
            // With no default host set, the port is ignored and a direct connection is used.
            if (proxyHost != null) {
            	return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port));
            }
        }
        return Proxy.NO_PROXY;
    }

    /*
     * disable Keep-alive.
     */
    private void disableConnectionReuseIfNecessary() {
        // This is a system property, so it affects HTTP connections made anywhere in the process,
        // not only those opened here.
        System.setProperty("http.keepAlive", "false");
    }

    // -------------------------------------------------------------------------
    // member fields
    // -------------------------------------------------------------------------

    private static HttpConnectionManager sInstance; // 单例

    /**
     * Kept from the first get call and used by every later buildConnection to look up
     * connectivity.
     */
    private Context mContext; // 环境变量

    // -------------------------------------------------------------------------
    // member methods
    // -------------------------------------------------------------------------

    /**
     * The default constructor
     */
    private HttpConnectionManager(Context context) {
        mContext = context;
        disableConnectionReuseIfNecessary();
    }

    /*
     * build one connection
     */
    public HttpURLConnection buildConnection(ApiRequest request) throws IOException {
        URL url = new URL(request.url);
        // The proxy is chosen again for each connection, so a switch between Wi-Fi and mobile
        // between requests is picked up.
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection(detectProxy(mContext));

        // 设定请求属性
        Bundle requestHeader = request.requestHeader;
        // Each bundle entry is read as a string and added with addRequestProperty.
        for (String key : requestHeader.keySet()) {
            urlConnection.addRequestProperty(key, requestHeader.getString(key));
        }

        // 设定请求方式
        if ((1 == request.requestMethod)) {
            // Method 1 sends a body; a chunk length of 0 selects the default chunk size, so the
            // body length need not be known in advance. Method 0 and any other value leave the
            // connection unchanged.
            urlConnection.setDoOutput(true);
            urlConnection.setChunkedStreamingMode(0);
        } else if ((0 == request.requestMethod)) {
            // do nothing...
        }
        // Headers and output mode must all be set before this call.
        urlConnection.connect();
        return urlConnection;
    }

    /* execute the connection */
    public ApiResponse execute(HttpURLConnection urlConnection, ApiRequest request) throws IOException {
        // The body has to be written and its stream closed before the response is read.
        writeStream(request.requestBody, urlConnection.getOutputStream());
        // The response is read before the host check because redirects are followed during the
        // read, and getURL then reports the final address.
        ApiResponse response = readResponse(request.actionId, urlConnection);

        // 请求被重定向到其他主机时，提示需要先登录网络
        if (!new URL(request.url).getHost().equals(urlConnection.getURL().getHost())) {
            // A host different from the requested one, once the response has been read, is
            // treated as a redirect to a network sign-on page.
            throw new IOException("please sign on your network...");
        }
        return response;
    }

    /**
     * 获取链接管理实例(单例模式)
     */
    public static synchronized HttpConnectionManager get(Context context) {
        // Synchronized so concurrent first calls create a single instance; later calls ignore
        // their context argument.
        if (null == sInstance) {
            sInstance = new HttpConnectionManager(context);
        }
        return sInstance;
    }

    // -------------------------------------------------------------------------
    // supported static methods
    // -------------------------------------------------------------------------

    /*
     * 从HTTPURLConnection获取ApiResponse
     */
    private static ApiResponse readResponse(int actionId, HttpURLConnection urlConnection) throws IOException {
        ApiResponse response = new ApiResponse(actionId, urlConnection.getResponseCode());
        // Content and charset are filled only for 200; for any other status they stay unset, so
        // callers must check status first.
        if (response.status == HttpURLConnection.HTTP_OK) {
            // Any non-empty Content-Encoding is treated as gzip.
            response.content = TextUtils.isEmpty(urlConnection.getContentEncoding()) ? urlConnection.getInputStream() : new GZIPInputStream(urlConnection.getInputStream());
            response.charset = Utils.getContentCharSet(urlConnection);
        }
        return response;
    }

    /*
     * 写文本数据到链接的输出流中
     */
    private static void writeStream(String content, OutputStream os) throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(os);
        // The body is always encoded as UTF-8; a null content throws NullPointerException here.
        out.write(content.getBytes("UTF-8"));
        out.flush();
        // Closing the buffered wrapper also closes the connection's output stream, which ends the
        // request body.
        out.close();
    }

}
