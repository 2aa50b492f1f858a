package com.galnovio.gfan.common.network;

import android.content.Context;

import com.galnovio.gfan.Session;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Builds the body and the HTTP request of an action. A map of parameters becomes the
 * {@code <request version="2">} XML that ApiRequest.Builder writes, with the common parameters of
 * ApiRequestProxy; the two actions whose callers hand over a ready string send it as it is.
 */
public class ApiRequestFactory {

    /** User-center actions: account, password, token and profile. */
    public static final HashSet<Integer> UCENTER_API = new HashSet<Integer>(Arrays.asList(
            0, 1, 46, 65, 67, 68));

    /** Market actions, sent with the G-Header and a gzip answer. */
    public static final HashSet<Integer> S_XML_REQUESTS = new HashSet<Integer>();

    /** Actions whose parsed answers are kept in the response cache. */
    public static final HashSet<Integer> API_CACHE_MAP = new HashSet<Integer>(Arrays.asList(
            26, 39, 42));

    /** Actions sent as GET, their entity holding the query string. */
    private static final HashSet<Integer> GET_REQUESTS = new HashSet<Integer>(Arrays.asList(65));

    static {
        for (int action = 0; action < MarketAPI.API_URLS.length; action++) {
            if (!UCENTER_API.contains(action)) {
                S_XML_REQUESTS.add(action);
            }
        }
    }

    /**
     * Returns the body of the action, or null when it has none. A map gives the XML request
     * (null values left out); the feedback string is posted as a form after "content=", and the
     * token query of action 65 is kept for the URL.
     */
    public static HttpEntity getRequestEntity(Context context, int action, Object params)
            throws UnsupportedEncodingException {
        if (params instanceof String) {
            if (GET_REQUESTS.contains(action)) {
                return new StringEntity((String) params, "text/plain", "UTF-8");
            }
            return new StringEntity("content=" + params, "application/x-www-form-urlencoded",
                    "UTF-8");
        }

        ApiRequest.Builder builder = new ApiRequest.Builder(context, ApiRequest.POST, action);
        if (params instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
                if (entry.getValue() != null) {
                    builder.addParameter(String.valueOf(entry.getKey()),
                            String.valueOf(entry.getValue()));
                }
            }
        }
        try {
            return new StringEntity(builder.build().requestBody, "text/xml", "UTF-8");
        } catch (ApiRequest.RequestBuildException e) {
            return null;
        }
    }

    /**
     * A POST of the entity to the URL, or for a GET action the URL followed by the entity's text.
     * Headers as ApiRequestProxy sets them: user-center actions ask for an identity answer and
     * send the user-center agent, market actions ask for gzip and send the G-Header.
     */
    public static HttpUriRequest getRequest(String url, int action, HttpEntity entity,
            Session session) throws IOException {
        HttpUriRequest request;
        if (GET_REQUESTS.contains(action)) {
            request = new HttpGet(entity == null ? url : url + EntityUtils.toString(entity));
        } else {
            HttpPost post = new HttpPost(url);
            post.setEntity(entity);
            request = post;
        }

        if (UCENTER_API.contains(action)) {
            request.addHeader("Accept-Encoding", "identity");
            request.addHeader("User-Agent", session.getUCenterApiUserAgent());
        } else if (S_XML_REQUESTS.contains(action)) {
            request.addHeader("Accept-Encoding", "gzip");
            request.addHeader("G-Header", session.getJavaApiUserAgent());
        }
        return request;
    }
}
