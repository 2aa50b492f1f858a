/*
 * Adds headers and parameters shared by several actions to an ApiRequest, choosing them by action
 * id and reading their values from the Session for the given context. The header groups are tested
 * in order, so an id in both sets gets only the user-center headers. Each of the three id lists
 * below is checked on its own and adds its parameters as strings.
 */
package com.galnovio.gfan.common.network;

import android.content.Context;
import android.text.TextUtils;

import com.galnovio.gfan.Session;

public class ApiRequestProxy {
    /**
     * Sent as the uid when the session's uid is null or empty.
     */
    private static final String        UNKNOWN_USER = "-1";

    public static void doProxy(Context context, ApiRequest request) {
        final Session session = Session.get(context);
        final int actionId = request.actionId;
        
        /* Common header */
        if(ApiRequestFactory.UCENTER_API.contains(actionId)) {
            request.requestHeader.putString("Accept-Encoding", "identity");
            request.requestHeader.putString("User-Agent", session.getUCenterApiUserAgent());
        } else if(ApiRequestFactory.S_XML_REQUESTS.contains(actionId)) {
            request.requestHeader.putString("Accept-Encoding", "gzip");
            
            request.requestHeader.putString("G-Header", session.getJavaApiUserAgent());
        }
        
        /* Common parameter */
        if (actionId == 3
                || actionId == 4
                || actionId == 12
                || actionId == 5
                || actionId == 6
                || actionId == 7
                || actionId == 8
                || actionId == 15
                || actionId == 16
                || actionId == 24
                || actionId == 30) {
            final String uid = session.getUid();
            final String realUid = TextUtils.isEmpty(uid) ? UNKNOWN_USER : uid;
            request.args.putString("uid", realUid);
        }
        
        if (actionId == 45 || actionId == 47
                || actionId == 48) {
            request.args.putString("imei", session.getIMEI());
            
            // When put MAC, make sure put IMEI.
            request.args.putString("mac", session.getMac());
        }
        
        if (actionId == 31 
                || actionId == 9
                || actionId == 32) {
            // Numbers and booleans are stored as their strings; for example, a true filter flag is
            // sent as match_type=true.
            request.args.putString("platform", String.valueOf(session.getOsVersion()));
            request.args.putString("screen_size", session.getScreenSize());
            request.args.putString("match_type",  String.valueOf(session.isFilterApps()));
        }

    }
}
