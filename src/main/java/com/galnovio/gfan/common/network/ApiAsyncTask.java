/*
 * Runs one API request on a background thread and hands the outcome to an ApiRequestListener on
 * the UI thread. doInBackground picks the URL by action index and builds the request body. For
 * cacheable actions it may return a stored parsed response. Otherwise it checks the network,
 * executes the request on the shared client, unzips the body if needed, parses it and stores the
 * result. It returns either a parsed object or an Integer code. onPostExecute turns that value
 * into onSuccess or onError and then drops every reference the task holds.
 */
package com.galnovio.gfan.common.network;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;

import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class ApiAsyncTask extends AsyncTask<Void, Void, Object> {
    /**
     * Both result callbacks run from onPostExecute, on the UI thread, while getCache is read
     * inside doInBackground, off the UI thread.
     */
    public static interface ApiRequestListener {
        /**
         * if request failed, it will return this method.<br />
         * <br />
         * <strong>Note: this is sync called.</strong>
         * 
         * @param requestAction
         *            key saved action
         * @param errorCode
         *            value saved errorcode
         * @param tag
         *            extra data store
         */
        public abstract void onError(int requestAction, int errorCode, Object tag);

        /**
         * if request success, it will return this method.<br />
         * <br />
         * <strong>Note: this is sync called.</strong>
         * 
         * @param requestAction
         *            key saved action
         * @param data
         *            value saved feeds data mapping entity
         */
        public abstract void onSuccess(int requestAction, Object data);

        /**
         * get market is use cache data
         */
        public abstract boolean getCache();
    }

    /**
     * These codes are returned as Integer results, the same way as non-200 HTTP statuses, so both
     * kinds of number reach onError through the same errorCode argument.
     */
    public static final int BUSINESS_ERROR = 0x00000262;// can't handle error
    public static final int TIMEOUT_ERROR = 600;
    public static final int SC_ENCODE_ERROR = 0x000001ab;
    public static final int SC_XML_ERROR = 0x000001a6;
    public static final int SC_ILLEGAL_USER_AGENT = 0x000001a5;
    public static final int SC_XML_PARAMS_ERROR = 0x000001a7;
    public static final int SC_DATA_NOT_EXIST = 225;
    public static final int SC_ILLEGAL_COMMENT = 232;
    public static final int SC_SERVER_DB_ERROR = 520;


    /**
     * Set by the constructor and cleared by deallloc once a callback has run.
     */
    private Context mContext;
    private ApiRequestListener mHandler;
    private Object mTag;
    private Session mSession;
    private ResponseCacheManager mResponseCache;

    private int mRequestAction;
    private Object mParameter;

    private AndroidHttpClient mClient;

    /**
     * Leaves every field null, so onPostExecute takes its first branch and only clears references,
     * with no callback.
     */
    public ApiAsyncTask() {

    }

    /**
     * The tag is only passed back through onError, never to onSuccess.
     */
    public ApiAsyncTask(Context context, int requestAction, ApiRequestListener handler, Object param, Object tag) {
        this(context, requestAction, handler, param);
        mTag = tag;
    }

    /**
     * The session and the shared HTTP client are looked up here, on the thread that creates the
     * task.
     */
    public ApiAsyncTask(Context context, int requestAction, ApiRequestListener handler, Object param) {
        mContext = context;
        mSession = Session.get(context);
        mRequestAction = requestAction;
        mHandler = handler;
        mParameter = param;
        mResponseCache = ResponseCacheManager.getInstance();
        mClient = HttpClientFactory.get().getHttpClient();
    }

    /**
     * Runs on every onPostExecute path so the finished task stops holding the Context and
     * listener; mTag and mRequestAction are kept.
     */
    private void deallloc() {
        if (mClient != null) {
            mClient = null;
        }
        mHandler = null;
        mParameter = null;
        mSession = null;
        mContext = null;
        mResponseCache = null;
    }

    @Override
    protected Object doInBackground(Void... params) {
        // The action id is used directly as an array index, so an out-of-range id throws before
        // any try block catches it.
        String requestUrl = MarketAPI.API_URLS[mRequestAction];

        HttpEntity requestEntity = null;
        try {
            // A failure to encode the body is reported as BUSINESS_ERROR, without any network
            // access.
            requestEntity = ApiRequestFactory.getRequestEntity(mContext, mRequestAction, mParameter);
        } catch (UnsupportedEncodingException e) {
            Utils.D("OPPS...This device not support UTF8 encoding.[should not happened]");
            return BUSINESS_ERROR;
        }

        // Stays empty for non-cacheable actions and for bodies that are not a StringEntity. With
        // no body the key is the MD5 of the URL alone; with a StringEntity it is the MD5 of the
        // URL followed by the body text, so equal requests share one cache entry.
        String cacheXmlKey = "";
        if (ApiRequestFactory.API_CACHE_MAP.contains(mRequestAction)) {
            if (requestEntity == null) {
                cacheXmlKey = Utils.getMD5(requestUrl);
            } else {
                if (requestEntity instanceof StringEntity) {
                    StringEntity stringEntity = (StringEntity) requestEntity;

                    final StringBuilder cacheXmlBuilder = new StringBuilder();
                    cacheXmlBuilder.append(requestUrl);

                    try {
                        cacheXmlBuilder.append(EntityUtils.toString(stringEntity));
                        cacheXmlKey = Utils.getMD5(cacheXmlBuilder.toString());
                    } catch (ParseException e) {
                        Utils.W("have ParseException when get cache key", e);
                    } catch (IOException e) {
                        Utils.W("have IOException when get cache key", e);
                    }
                }
            }

            Utils.D("read response cache from sd card cacheKey:" + cacheXmlKey);
            // A cache hit is returned only if the listener allows it, and it skips the network
            // check, so cached data still loads offline.
            if (mHandler != null && mHandler.getCache()) {
                Object obj = mResponseCache.getResponse(mContext, cacheXmlKey);
                if (obj != null) {
                    Utils.V("retrieve response from the cache");
                    return obj;
                }
            }
        }

        // No network is reported as TIMEOUT_ERROR, the same code used for connection failures.
        if (Utils.isNetworkAvailable(mContext)) {
        } else {
            return TIMEOUT_ERROR;
        }

        HttpUriRequest httpUriRequest = null;

        try {
            httpUriRequest = ApiRequestFactory.getRequest(requestUrl, mRequestAction, requestEntity, mSession);
            HttpResponse response = mClient.execute(httpUriRequest);

            int statusCode = response.getStatusLine().getStatusCode();
            Utils.D("requestUrl " + requestUrl + " statusCode: " + statusCode);

            // Any status other than 200 is returned as an Integer without reading the body, e.g.
            // 404 reaches onError as errorCode 404.
            if (HttpStatus.SC_OK == statusCode) {
            } else {
                Log.e("xxxxx", mRequestAction + " statusCode = " + statusCode);
                return statusCode;
            }

            HttpEntity entity = response.getEntity();
            Header header = entity.getContentEncoding();
            String realEncoding = null;
            // A missing header means a plain body, while any non-empty Content-Encoding value is
            // read as gzip.
            if (header == null) {
                realEncoding = "";
            } else {
                realEncoding = header.getValue();
            }

            // gzip decompress
            InputStream is = null;
            if (TextUtils.isEmpty(realEncoding)) {
                is = response.getEntity().getContent();
            } else {
                is = new GZIPInputStream(response.getEntity().getContent());
            }

            ApiResponse irsp = new ApiResponse(mRequestAction, statusCode);
            irsp.charset = EntityUtils.getContentCharSet(response.getEntity());
            irsp.content = is;

            // Parsing here consumes the stream before the finally block aborts the request.
            Object obj = ApiResponseFactory.parse(mContext, irsp);

            // Only non-null parse results are stored, under the key computed before the request.
            if (ApiRequestFactory.API_CACHE_MAP.contains(mRequestAction)) {
                if (obj != null) {
                    mResponseCache.putResponse(mContext, mRequestAction, cacheXmlKey, obj);
                }
            }

            if (obj == null) {
                return BUSINESS_ERROR;
            } else {
                return obj;
            }
        } catch (IOException e) {
            Utils.D("Market API encounter the IO exception[mostly is timeout exception]", e);
            Utils.trackEvent(mContext, "API访问", "连接超时->" + requestUrl);
            return TIMEOUT_ERROR;
        } catch (Exception e) {
            Utils.D("Market API encounter the other exception", e);
            return TIMEOUT_ERROR;
        } finally {
            // Aborting on every path, success included, releases the connection after the body has
            // been read.
            if (httpUriRequest != null) {
                httpUriRequest.abort();
            }

            // Logs the thread's total CPU time so far, not the cost of this request alone.
            Utils.D("1 cost cpu time is >>>> " + Debug.threadCpuTimeNanos());
        }
    }

    /**
     * Only 200 counts as success. An Integer 200 result is therefore passed to onSuccess as the
     * data, and every other code goes to onError.
     */
    private boolean handleCommonError(int errorCode) {

        // here handle common error first
        switch (errorCode) {
        case HttpStatus.SC_OK:
            return true;
        }

        return false;
    }

    @Override
    protected void onPostExecute(Object result) {
        // check the result
        if (mHandler == null || mContext == null) {
            deallloc();
        } else if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            deallloc();
        } else {
            // check result, if result instanceof Integer, handle as error
            if (result == null) {
                // A null result is reported with the default BUSINESS_ERROR code.
                mHandler.onError(mRequestAction, BUSINESS_ERROR, mTag);// default
                // handle
                deallloc();
            } else if (result instanceof Integer) {
                Integer code = (Integer) result;

                if (!handleCommonError(code)) {
                    mHandler.onError(mRequestAction, code, mTag);
                    deallloc();
                } else {
                    mHandler.onSuccess(mRequestAction, result);
                    deallloc();
                }
            } else {
                mHandler.onSuccess(mRequestAction, result);
                deallloc();
            }
        }
    }


}
