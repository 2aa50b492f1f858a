/*
 * Describes one API call by action id and request method, collecting parameters and headers in
 * Bundles through the nested Builder. The Builder constructor creates the request, taking its URL
 * from MarketAPI.API_URLS at the action id, and lets ApiRequestProxy add shared headers and
 * parameters before the caller adds its own. build() then turns the collected parameters into an
 * XML body for POST, or into a query string appended to the URL for GET.
 */
package com.galnovio.gfan.common.network;

import android.content.Context;
import android.os.Bundle;

import com.galnovio.gfan.common.util.XmlElement;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {
    /**
     * build() compares requestMethod with these two codes; any other value leaves both the URL and
     * the body untouched.
     */
    public static final int GET = 0;
    public static final int POST = 1;
    
    final int       actionId;
    final Bundle    args;
    
    final int       requestMethod;
    String          url;
    Bundle          requestHeader;
    String          requestBody;

    public ApiRequest(int actionId, int requestMethod) {
        this.actionId = actionId;
        this.requestMethod = requestMethod;
        // The action id is used as an array index, so it must lie inside API_URLS or the
        // constructor throws.
        this.url = MarketAPI.API_URLS[actionId];
        this.args = new Bundle();
        this.requestHeader = new Bundle();
    }

    public static class Builder {
        private ApiRequest mRequest;
        private Context mContext;
        
        public Builder(Context context, int requestMethod, int actionId) {
            mContext = context;
            mRequest = new ApiRequest(actionId, requestMethod);
            // The proxy runs before any addParameter call, so a caller value stored under the same
            // key replaces the proxy's value.
            ApiRequestProxy.doProxy(context, mRequest);
        }

        public Builder addParameter(String key, String value) {
            mRequest.args.putString(key, value);
            return this;
        }
        
        /**
         * The int is stored as its decimal string, because build() reads every parameter back with
         * getString.
         */
        public Builder addParameter(String key, int value) {
            mRequest.args.putString(key, String.valueOf(value));
            return this;
        }
        
        public Builder addHeader(String key, String value) {
            mRequest.requestHeader.putString(key, value);
            return this;
        }

        public ApiRequest build() throws RequestBuildException {
            if(POST == mRequest.requestMethod) {
                mRequest.requestBody = buildXmlRequestBody(mContext, mRequest.args);
            } else if(GET == mRequest.requestMethod){
                final Set<String> keys = mRequest.args.keySet();
                final Iterator<String> iterator = keys.iterator();
                // With no parameters the URL is returned without a "?".
                if(iterator.hasNext()) {
                    final StringBuilder sb = new StringBuilder();
                    while(iterator.hasNext()) {
                        final String key = iterator.next();
                        sb.append(key);
                        sb.append("=");
                        
                        // Currently, all the get parameters are String type.
                        sb.append(URLEncoder.encode(mRequest.args.getString(key)));
                        sb.append("&");
                    }
                    // Drops the trailing "&". For example, a=1 and b="x y" give "a=1&b=x+y", and
                    // the URL becomes url?a=1&b=x+y, in the key set's iteration order.
                    sb.deleteCharAt(sb.length()-1);
                    mRequest.url = mRequest.url + "?" + sb.toString();
                }
            }
            
            return mRequest;
        }
        
        /**
         * Builds a flat JSON object whose values are all strings, and returns "" for a null or
         * empty Bundle.
         */
        private static String buildJsonRequestBody(Bundle args) throws JSONException {
            if(args == null || args.keySet().size() == 0) {
                return "";
            } else {
                Set<String> keys = args.keySet();
                Iterator<String> iterator = keys.iterator();
                JSONObject input = new JSONObject();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    input.put(key, args.getString(key));
                }
                return input.toString();
            }
        }
        
        /**
         * The root "request" element always carries version="2". local_version becomes a second
         * attribute, and every other key becomes a child element holding its value as text. For
         * example, local_version=5 and p=1 give a request with both attributes and one child p.
         */
        private static String buildXmlRequestBody(Context context, Bundle args) {
            final XmlElement request = new XmlElement("request");
            request.setAttribute("version", "2");
            
            if(args == null || args.keySet().size() == 0) {
                return request.toString();
            } else {
                Set<String> keys = args.keySet();
                if(keys.contains("local_version")) {
                    request.setAttribute("local_version", args.getString("local_version"));
                    // Taken out of the key set so the loop below does not also emit it as a child
                    // element.
                    keys.remove("local_version");
                }
                
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = args.getString(key);
                    XmlElement param = new XmlElement(key);
                    param.addText(value);
                    request.addChild(param);
                }
                
                return request.toString();
            }
        }

    }
    
    public static class RequestBuildException extends Throwable {

        public RequestBuildException(String message, Throwable cause) {
            super(message,cause);
        }
        
    }
}
