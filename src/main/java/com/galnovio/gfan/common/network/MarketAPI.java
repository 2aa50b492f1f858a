/*
 * Builds and starts every market request: each public method packs its arguments, and sometimes
 * values read from Session, into a HashMap of wire names, or passes a ready string, then starts an
 * ApiAsyncTask with the context, an action id and the listener. The action id is an index into
 * API_URLS and also the key ApiRequestFactory checks to choose GET or POST, the headers, and
 * whether the answer is cached. The only state is the URL table, built once when the class loads.
 * Nothing is returned, and no call depends on another having run first.
 */
package com.galnovio.gfan.common.network;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.galnovio.gfan.Session;
import com.galnovio.gfan.StatisticsConstants;
import com.galnovio.gfan.common.network.ApiAsyncTask.ApiRequestListener;

import java.util.HashMap;
import java.util.List;

/**
 * The market API: one URL per action id, and one static method per request the screens send.
 * Every method packs its values into a map keyed by the parameter names on the wire and starts an
 * ApiAsyncTask for its action; the result comes back only through the listener.
 */
public class MarketAPI {

    /**
     * Base URL of the market server, always ending in "/". It comes from the system property
     * gfan.api.url and defaults to a placeholder host.
     */
    public static final String API_HOST = getApiHost();

    /**
     * Indexed by action id.
     */
    public static final String[] API_URLS = {
            API_HOST + "uc/login",                      // 0 ACTION_LOGIN
            API_HOST + "uc/register",                   // 1 ACTION_REGISTER
            API_HOST + "api/comments",                  // 2 ACTION_GET_COMMENTS
            API_HOST + "api/comments/add",              // 3 ACTION_ADD_COMMENT
            API_HOST + "api/rating/add",                // 4 ACTION_ADD_RATIONG
            API_HOST + "api/action5",                   // 5
            API_HOST + "api/buylog",                    // 6 ACTION_SYNC_BUYLOG
            API_HOST + "api/rating",                    // 7 ACTION_GET_MYRATING
            API_HOST + "api/action8",                   // 8
            API_HOST + "api/search",                    // 9 ACTION_SEARCH
            API_HOST + "api/products",                  // 10 ACTION_GET_PRODUCTS
            API_HOST + "api/detail",                    // 11 ACTION_GET_PRODUCT_DETAIL
            API_HOST + "api/download_url",              // 12 ACTION_GET_DOWNLOAD_URL
            API_HOST + "api/check_update",              // 13 ACTION_CHECK_NEW_VERSION
            API_HOST + "api/check_upgrade",             // 14 ACTION_CHECK_UPGRADE
            API_HOST + "pay/balance",                   // 15 ACTION_GET_BALANCE
            API_HOST + "pay/log",                       // 16 ACTION_GET_PAY_LOG
            API_HOST + "pay/charge",                    // 17 ACTION_CHARGE
            API_HOST + "pay/cards",                     // 18 ACTION_SYNC_CARDINFO
            API_HOST + "pay/query",                     // 19 ACTION_QUERY_CHARGE_BY_ORDERID
            API_HOST + "api/action20",                  // 20
            API_HOST + "api/sync_apps",                 // 21 ACTION_SYNC_APPS
            API_HOST + "api/splash",                    // 22 ACTION_CHECK_NEW_SPLASH
            API_HOST + "api/detail_by_package",         // 23 ACTION_GET_DETAIL
            API_HOST + "pay/alipay_order",              // 24 ACTION_GET_ALIPAY_ORDER_INFO
            API_HOST + "pay/alipay_result",             // 25 ACTION_QUERY_ALIPAY_RESULT
            API_HOST + "api/search_keywords",           // 26 ACTION_GET_SEARCH_KEYWORDS
            API_HOST + "api/bbs_search",                // 27 ACTION_BBS_SEARCH
            API_HOST + "api/log_level",                 // 28 ACTION_CHECK_LOG_LEVEL
            API_HOST + "api/log",                       // 29 ACTION_INSERT_LOG
            API_HOST + "api/download_report",           // 30 ACTION_DOWN_REPORT
            API_HOST + "api/recommend_notification",    // 31 ACTION_GET_RECOMMEND_NOTIFICATION
            API_HOST + "api/recommend_by_app",          // 32 ACTION_GET_RECOMMEND_BY_APP
            API_HOST + "api/search_recommend",          // 33 ACTION_GET_SEARCH_RECOMMEND
            API_HOST + "api/recommend_by_user",         // 34 ACTION_RECOMMEND_BY_USER
            API_HOST + "api/banner",                    // 35 ACTION_COMMON_GETBANNER
            API_HOST + "api/product_list",              // 36 ACTION_GET_HOME_PRODUCTS
            API_HOST + "api/content_list",              // 37 ACTION_GET_CONTENTS
            API_HOST + "api/recommend_list",            // 38 ACTION_GET_RECOMMEND_LIST
            API_HOST + "api/category",                  // 39 ACTION_GET_CATEGORYEX
            API_HOST + "api/necessary",                 // 40 ACTION_GET_NESSESARYINSTALL
            API_HOST + "api/topic_list",                // 41 ACTION_GET_TOPICLIST
            API_HOST + "api/happy_home",                // 42 ACTION_GET_GFANHAPPYHOME
            API_HOST + "api/tags",                      // 43 ACTION_GET_TAGS_BY_APP
            API_HOST + "api/feedback",                  // 44 ACTION_POST_FEEDBACK
            API_HOST + "api/campaign_list",             // 45 ACTION_GET_CAMPAIGN_LIST
            API_HOST + "uc/change_password",            // 46 ACTION_CHANGE_PASSWORD
            API_HOST + "api/campaign_apps",             // 47 ACTION_GET_CAMPAIGN_APP_LIST
            API_HOST + "api/campaign_detail",           // 48 ACTION_GET_CAMPAIGN_DETAIL
            API_HOST + "api/home_product_list",         // 49 ACTION_GET_HOME_PRODUCT_LIST
            API_HOST + "api/campaign_win",              // 50 ACTION_GET_CAMPAIGN_WIN
            API_HOST + "api/event",                     // 51 ACTION_POST_TRACKEVENT
            API_HOST + "api/action52",                  // 52
            API_HOST + "api/campaign_receiver",         // 53 ACTION_POST_CAMPAIGN_RECEIVER_INFO
            API_HOST + "api/event_exit",                // 54 ACTION_POST_CLIENTEVENT_REPORT_EXIT
            API_HOST + "api/store_apps/put",            // 55 ACTION_PUT_STORE_APP_LIST
            API_HOST + "api/store_apps",                // 56 ACTION_GET_STORE_APP_LIST
            API_HOST + "api/store_apps/products",       // 57 ACTION_GET_PRODUCT_LIST_FOR_STORE_APP
            API_HOST + "api/config/search_annex",       // 58 ACTION_GET_SEARCH_ANNEX_ENBLE
            API_HOST + "api/search_suggest",            // 59 ACTION_GET_SEARCH_ABOUT_TEXT
            API_HOST + "api/config/share_app",          // 60 ACTION_GET_SHARE_APP
            API_HOST + "api/float_recommend",           // 61 ACTION_GET_APP_LIST_FOR_FLOAT_WINDOW
            API_HOST + "api/home_window",               // 62 ACTION_GET_HOME_WINDOW
            API_HOST + "api/config/ebook",              // 63 ACTION_GET_EBOOK_ENABLE
            API_HOST + "api/config/h5game",             // 64 ACTION_GET_H5GAME_ENABLE
            API_HOST + "uc/verify_token",               // 65 ACTION_VERIFY_TOKEN
            API_HOST + "api/advert",                    // 66 ACTION_GET_ADVERT
            API_HOST + "uc/update_info",                // 67 ACTION_UPDATE_USER_INFO
            API_HOST + "uc/update_birthday"             // 68 ACTION_UPDATE_USER_BIRTHDAY
    };

    /**
     * Runs while API_HOST is being initialised, which happens before API_URLS only because that
     * field comes first in the source. Moving API_URLS above it would build every URL from a null
     * host, so each would start with "null". The property is read only once, at class load.
     */
    private static String getApiHost() {
        String host = System.getProperty("gfan.api.url", "http://market.example/");
        return host.endsWith("/") ? host : host + "/";
    }

    /**
     * Action 0 is in ApiRequestFactory.UCENTER_API, so this request asks for an identity-encoded
     * answer and carries the user-center agent instead of the G-Header.
     */
    public static void login(Context context, ApiRequestListener handler, String userName,
            String password) {
        // The number given to each HashMap is only an initial capacity; the map grows as needed. A
        // count that differs from the number of puts affects allocation only, never what is sent.
        final HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("username", userName);
        params.put("password", password);
        new ApiAsyncTask(context, 0, handler, params).execute();
    }

    public static void register(Context context, ApiRequestListener handler, String userName,
            String password, String email, boolean agree) {
        final HashMap<String, Object> params = new HashMap<String, Object>(4);
        params.put("username", userName);
        params.put("password", password);
        params.put("email", email);
        // getRequestEntity writes every map value through String.valueOf, so this boolean goes on
        // the wire as "true" or "false".
        params.put("agree", agree);
        new ApiAsyncTask(context, 1, handler, params).execute();
    }

    /**
     * Note the argument order here is size, then start; getSearchFromBBS takes start before size.
     * Both are ints, so swapping them still compiles.
     */
    public static void getComments(Context context, ApiRequestListener handler, String pid,
            int size, int start) {
        final HashMap<String, Object> params = new HashMap<String, Object>(3);
        // A null value anywhere in these maps is left out of the XML by getRequestEntity, so the
        // parameter is missing from the body rather than sent as the text "null".
        params.put("p_id", pid);
        params.put("size", size);
        params.put("start_position", start);
        new ApiAsyncTask(context, 2, handler, params).execute();
    }

    public static void addComment(Context context, ApiRequestListener handler, String pid,
            String comment) {
        final HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("p_id", pid);
        params.put("comment", comment);
        new ApiAsyncTask(context, 3, handler, params).execute();
    }

    public static void search(Context context, ApiRequestListener handler, int size, int start,
            int orderBy, String keyword) {
        // Ints such as size and order_by reach the body as their decimal text, for example 20
        // becomes "20".
        final HashMap<String, Object> params = new HashMap<String, Object>(4);
        params.put("size", size);
        params.put("start_position", start);
        params.put("order_by", orderBy);
        params.put("keyword", keyword);
        new ApiAsyncTask(context, 9, handler, params).execute();
    }

    /**
     * localVersion is the version of a locally kept detail, -1 for none.
     */
    public static void getProductDetailWithId(Context context, ApiRequestListener handler,
            int localVersion, String pid, String sourceType) {
        // local_version lets the server compare its copy with the one kept locally; -1 means
        // nothing is kept locally.
        final HashMap<String, Object> params = new HashMap<String, Object>(3);
        params.put("local_version", localVersion);
        params.put("p_id", pid);
        // A null sourceType is dropped from the body instead of being sent empty.
        params.put("source_type", sourceType);
        new ApiAsyncTask(context, 11, handler, params).execute();
    }

    public static void getProductDetailWithPackageName(Context context,
            ApiRequestListener handler, int localVersion, String packageName) {
        final HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("local_version", localVersion);
        // The wire name is "packagename", all lower case; checkUpdate uses the same name.
        params.put("packagename", packageName);
        new ApiAsyncTask(context, 23, handler, params).execute();
    }

    /**
     * The package name is the task's tag: listeners get it back in onError.
     */
    public static void getDownloadUrl(String packageName, Context context,
            ApiRequestListener handler, String pid, String sourceType) {
        final HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("p_id", pid);
        params.put("source_type", sourceType);
        // Only this method uses the five-argument task constructor, which carries a tag. Every
        // other method here passes no tag.
        new ApiAsyncTask(context, 12, handler, params, packageName).execute();
    }

    /**
     * Asks whether a newer version of this client exists.
     */
    public static void checkUpdate(Context context, ApiRequestListener handler) {
        // Session.get is called on each request, so the package and version values always describe
        // the app as it is now.
        final Session session = Session.get(context);
        final HashMap<String, Object> params = new HashMap<String, Object>(3);
        params.put("packagename", session.getPackageName());
        params.put("version_code", session.getVersionCode());
        params.put("version_name", session.getVersionName());
        new ApiAsyncTask(context, 13, handler, params).execute();
    }

    /**
     * Sends the installed packages as "package:versionCode" pairs joined by ",", so the server can
     * answer the ones it has newer versions of.
     */
    public static void checkUpgrade(Context context, ApiRequestListener handler) {
        // A null list is treated as no packages, and the "apps" parameter is still sent, as an
        // empty string.
        final List<PackageInfo> installed = Session.get(context).getInstalledAppsInfo();
        final StringBuilder apps = new StringBuilder();
        if (installed != null) {
            for (PackageInfo info : installed) {
                // A comma goes before every pair except the first. For example, installed com.a at
                // version 3 and com.b at version 12 give "com.a:3,com.b:12". Android package names
                // cannot contain ':' or ',', so both separators stay unambiguous.
                if (apps.length() > 0) {
                    apps.append(',');
                }
                apps.append(info.packageName).append(':').append(info.versionCode);
            }
        }
        final HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("apps", apps.toString());
        new ApiAsyncTask(context, 14, handler, params).execute();
    }

    public static void getBalance(Context context, ApiRequestListener handler) {
        // Passing null instead of a map leaves getRequestEntity with no action parameters, so the
        // XML holds only what ApiRequest.Builder adds itself. The other null-parameter calls below
        // work the same way.
        new ApiAsyncTask(context, 15, handler, null).execute();
    }

    /**
     * The kinds of charge card and the lengths of their numbers and passwords.
     */
    public static void syncCardinfo(Context context, ApiRequestListener handler) {
        final HashMap<String, Object> params = new HashMap<String, Object>(1);
        // The card version held by the session goes to the server as local_version, in the same
        // way as the product-detail requests.
        params.put("local_version", Session.get(context).getCreditCardVersion());
        new ApiAsyncTask(context, 18, handler, params).execute();
    }

    /**
     * Charges the card; the answer is the order id, whose payment queryChargeResult asks for.
     */
    public static void charge(Context context, ApiRequestListener handler, String uid,
            String payType, String cardAccount, String cardPassword, int money) {
        final HashMap<String, Object> params = new HashMap<String, Object>(5);
        params.put("uid", uid);
        params.put("pay_type", payType);
        params.put("card_account", cardAccount);
        params.put("card_password", cardPassword);
        // money is sent as a plain int; this code does no conversion or range check on it.
        params.put("money", money);
        new ApiAsyncTask(context, 17, handler, params).execute();
    }

    public static void queryChargeResult(Context context, ApiRequestListener handler,
            String orderId) {
        final HashMap<String, Object> params = new HashMap<String, Object>(1);
        // The order id is the one returned by the charge answer.
        params.put("order_id", orderId);
        new ApiAsyncTask(context, 19, handler, params).execute();
    }

    public static void getSearchKeywords(Context context, ApiRequestListener handler) {
        // Action 26 is in ApiRequestFactory.API_CACHE_MAP, so its parsed answer is kept in the
        // response cache. Actions 39 and 42 are the other two cached actions.
        new ApiAsyncTask(context, 26, handler, null).execute();
    }

    public static void getSearchFromBBS(Context context, ApiRequestListener handler,
            String keyword, int start, int size) {
        // Uses the same start_position and size names as search, but the Java argument order is
        // keyword, start, size.
        final HashMap<String, Object> params = new HashMap<String, Object>(3);
        params.put("keyword", keyword);
        params.put("start_position", start);
        params.put("size", size);
        new ApiAsyncTask(context, 27, handler, params).execute();
    }

    public static void getRecommendByApp(Context context, ApiRequestListener handler, String pid) {
        final HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("p_id", pid);
        new ApiAsyncTask(context, 32, handler, params).execute();
    }

    public static void getBanner(Context context, ApiRequestListener handler, String place) {
        final HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("place", place);
        new ApiAsyncTask(context, 35, handler, params).execute();
    }

    /**
     * type is all, category, tag or topic; id narrows it (app, game, book, or the category, tag
     * or topic id); orderBy 0 keeps the list's own order, 1 puts the newest first, 2 the most
     * downloaded.
     */
    public static void getProductList(Context context, ApiRequestListener handler, String type,
            String id, int orderBy, String extra, int start, int size) {
        // Shares getListParams with getHomeProductList, so a change to that helper changes both
        // requests; only the action id (36 or 49) differs.
        new ApiAsyncTask(context, 36, handler,
                getListParams(type, id, orderBy, extra, start, size)).execute();
    }

    /**
     * Same parameters as getProductList, for the featured list of the home page and the books.
     */
    public static void getHomeProductList(Context context, ApiRequestListener handler,
            String type, String id, int orderBy, String extra, int start, int size) {
        new ApiAsyncTask(context, 49, handler,
                getListParams(type, id, orderBy, extra, start, size)).execute();
    }

    private static HashMap<String, Object> getListParams(String type, String id, int orderBy,
            String extra, int start, int size) {
        // A null id or extra is dropped from the body, so callers can leave out either one.
        final HashMap<String, Object> params = new HashMap<String, Object>(6);
        params.put("type", type);
        params.put("id", id);
        params.put("order_by", orderBy);
        params.put("extra", extra);
        params.put("start_position", start);
        params.put("size", size);
        return params;
    }

    public static void getContentList(Context context, ApiRequestListener handler, String type,
            int start, int size) {
        // Only type and paging are sent here, without the id, order_by or extra that getListParams
        // adds.
        final HashMap<String, Object> params = new HashMap<String, Object>(3);
        params.put("type", type);
        params.put("start_position", start);
        params.put("size", size);
        new ApiAsyncTask(context, 37, handler, params).execute();
    }

    /**
     * withBanner 1 asks for each group's banner content along with its normal contents.
     */
    public static void getRecommendList(Context context, ApiRequestListener handler, String type,
            int withBanner, int start, int size) {
        final HashMap<String, Object> params = new HashMap<String, Object>(4);
        params.put("type", type);
        // with_banner is passed through as an int; the documented values are 1 and otherwise none.
        params.put("with_banner", withBanner);
        params.put("start_position", start);
        params.put("size", size);
        new ApiAsyncTask(context, 38, handler, params).execute();
    }

    public static void getCategoryEx(Context context, ApiRequestListener handler, String type) {
        final HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("type", type);
        // Action 39 is cached like 26 and 42; the type parameter is part of this request body.
        new ApiAsyncTask(context, 39, handler, params).execute();
    }

    public static void getNessesaryInstall(Context context, ApiRequestListener handler,
            String type) {
        final HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("type", type);
        new ApiAsyncTask(context, 40, handler, params).execute();
    }

    public static void getTopicList(Context context, ApiRequestListener handler, int start,
            int size) {
        final HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("start_position", start);
        params.put("size", size);
        new ApiAsyncTask(context, 41, handler, params).execute();
    }

    public static void getGfanHappyHome(Context context, ApiRequestListener handler, String type) {
        final HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("type", type);
        // Action 42 is in API_CACHE_MAP, so this answer is also kept in the response cache.
        new ApiAsyncTask(context, 42, handler, params).execute();
    }

    public static void getTagsByApp(Context context, ApiRequestListener handler, String pid) {
        final HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("p_id", pid);
        new ApiAsyncTask(context, 43, handler, params).execute();
    }

    /**
     * content is the text followed by the other form fields ("&tel_info=...&m=...&tag=..."); it
     * is posted as the form body after "content=".
     */
    public static void postFeedBack(Context context, ApiRequestListener handler, String content) {
        // The string is not a map, so getRequestEntity posts it as form data and adds nothing but
        // the "content=" prefix. Any URL-encoding of the text must already be done by the caller.
        new ApiAsyncTask(context, 44, handler, content).execute();
    }

    public static void getCapmaignList(Context context, ApiRequestListener handler, int size,
            int start) {
        final HashMap<String, Object> params = new HashMap<String, Object>(3);
        params.put("size", size);
        params.put("start_position", start);
        // The uid comes from the session at call time; if it is null, the parameter is dropped
        // from the body.
        params.put("uid", Session.get(context).getUid());
        new ApiAsyncTask(context, 45, handler, params).execute();
    }

    public static void changePassword(Context context, ApiRequestListener handler,
            String oldPassword, String newPassword) {
        // Starts from uid and token. The keys added next do not collide with these, but a caller
        // key named "uid" or "token" would replace the session's value.
        final HashMap<String, Object> params = getUserParams(context);
        params.put("old_password", oldPassword);
        params.put("password", newPassword);
        // Action 46 is a user-center action, so it gets the identity encoding and the user-center
        // agent.
        new ApiAsyncTask(context, 46, handler, params).execute();
    }

    public static void getAppsOfCampaign(Context context, ApiRequestListener handler,
            String campaignId) {
        final HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("campaign_id", campaignId);
        new ApiAsyncTask(context, 47, handler, params).execute();
    }

    /**
     * draw 1 takes part in the campaign's draw; 0 only reads the prize already won.
     */
    public static void getCampaignWin(Context context, ApiRequestListener handler,
            String campaignId, int draw) {
        final Session session = Session.get(context);
        final HashMap<String, Object> params = new HashMap<String, Object>(4);
        params.put("campaign_id", campaignId);
        // draw is the int 1 or 0 as documented above, written as "1" or "0".
        params.put("draw", draw);
        params.put("uid", session.getUid());
        params.put("imei", session.getIMEI());
        new ApiAsyncTask(context, 50, handler, params).execute();
    }

    public static void postCampaignReceiverInfo(Context context, ApiRequestListener handler,
            String campaignId, String name, String phone, String address, String postCode) {
        final Session session = Session.get(context);
        // Besides the address fields, the session's uid and IMEI are sent, as in getCampaignWin,
        // so the server can match the receiver to the draw.
        final HashMap<String, Object> params = new HashMap<String, Object>(7);
        params.put("campaign_id", campaignId);
        params.put("name", name);
        params.put("phone", phone);
        params.put("address", address);
        params.put("postcode", postCode);
        params.put("uid", session.getUid());
        params.put("imei", session.getIMEI());
        new ApiAsyncTask(context, 53, handler, params).execute();
    }

    /**
     * Reports a page event; the extras are sent as their text joined by ",". Leaving the app
     * (event 1002) goes through action 54, whose answer the home screen waits for.
     */
    public static void ClientEventReport(Context context, int pageCode, int eventCode,
            ApiRequestListener handler, Object... extras) {
        final StringBuilder extra = new StringBuilder();
        // Every extra is written with String.valueOf, so a null extra appears as the text "null".
        // For example, extras 5, "a", null give "5,a,null", and no extras give an empty string
        // that is still sent.
        for (Object obj : extras) {
            if (extra.length() > 0) {
                extra.append(',');
            }
            extra.append(String.valueOf(obj));
        }
        final HashMap<String, Object> params = new HashMap<String, Object>(3);
        params.put("page", pageCode);
        params.put("event", eventCode);
        params.put("extra", extra.toString());
        // The exit report can still finish after HttpClientFactory.close():
        // AndroidHttpClient.close only drops idle connections, and connections already in use
        // close as they are handed back.
        new ApiAsyncTask(context, eventCode == StatisticsConstants.EVENT_GFAN_EXIT ? 54 : 51, handler, params)
                .execute();
    }

    /**
     * storeApps is the user's favourite package names joined by "-".
     */
    public static void putStoreAppList(Context context, ApiRequestListener handler,
            String storeApps) {
        final HashMap<String, Object> params = getUserParams(context);
        // The string is sent as given; this method does not split or check the "-" joined names.
        params.put("store", storeApps);
        new ApiAsyncTask(context, 55, handler, params).execute();
    }

    public static void getStoreAppList(Context context, ApiRequestListener handler) {
        // Only uid and token are sent; the server answers from the user's stored favourites.
        new ApiAsyncTask(context, 56, handler, getUserParams(context)).execute();
    }

    /**
     * The products of the favourites the session holds.
     */
    public static void getStoreAppProductList(Context context, ApiRequestListener handler) {
        final HashMap<String, Object> params = new HashMap<String, Object>(1);
        // Unlike putStoreAppList and getStoreAppList, this request sends no uid or token, only the
        // session's favourites string.
        params.put("store", Session.get(context).getStoreApps());
        new ApiAsyncTask(context, 57, handler, params).execute();
    }

    public static void getSearchAnnexEnble(Context context, ApiRequestListener handler) {
        // This and the other config flags below (58, 60, 62, 63, 64) send no action parameters and
        // are plain market actions with the G-Header.
        new ApiAsyncTask(context, 58, handler, null).execute();
    }

    public static void getSearchAboutText(Context context, ApiRequestListener handler,
            String text) {
        final HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("keyword", text);
        new ApiAsyncTask(context, 59, handler, params).execute();
    }

    public static void getShareAppInfo(Context context, ApiRequestListener handler) {
        new ApiAsyncTask(context, 60, handler, null).execute();
    }

    public static void getFloatRecommandAppList(Context context, ApiRequestListener handler) {
        new ApiAsyncTask(context, 61, handler, null).execute();
    }

    public static void getHomeWindow(Context context, ApiRequestListener handler) {
        new ApiAsyncTask(context, 62, handler, null).execute();
    }

    public static void getBookEnable(Context context, ApiRequestListener handler) {
        new ApiAsyncTask(context, 63, handler, null).execute();
    }

    public static void getH5GameEnable(Context context, ApiRequestListener handler) {
        new ApiAsyncTask(context, 64, handler, null).execute();
    }

    /**
     * query is the ready query string, "?token=...".
     */
    public static void verifyToken(Context context, ApiRequestListener handler, String query) {
        // Action 65 is the only one in GET_REQUESTS. getRequestEntity wraps the string as text,
        // and getRequest appends it to the URL, so "?token=abc" becomes a GET of API_HOST +
        // "uc/verify_token?token=abc" with no body.
        new ApiAsyncTask(context, 65, handler, query).execute();
    }

    /**
     * Changes the nickname or the gender ("1" male, "2" female); a null value is left unchanged.
     */
    public static void updateUserInfo(Context context, ApiRequestListener handler,
            String nickname, String gender) {
        final HashMap<String, Object> params = getUserParams(context);
        // A null nickname or gender is not sent at all, because getRequestEntity skips null
        // values; that is how a field is left unchanged.
        params.put("nickname", nickname);
        params.put("gender", gender);
        new ApiAsyncTask(context, 67, handler, params).execute();
    }

    /**
     * birthday is yyyy-MM-dd.
     */
    public static void updateUserInfo(Context context, ApiRequestListener handler,
            String birthday) {
        // This overload is chosen only by argument count: one string means a birthday (action 68),
        // two strings mean nickname and gender (action 67).
        final HashMap<String, Object> params = getUserParams(context);
        params.put("birthday", birthday);
        new ApiAsyncTask(context, 68, handler, params).execute();
    }

    /**
     * The logged-in user of the session: uid and token.
     */
    private static HashMap<String, Object> getUserParams(Context context) {
        // The session is read on every call, so after a login or a token change the next request
        // carries the new values. The capacity of 4 leaves room for the one or two keys that
        // callers add.
        final Session session = Session.get(context);
        final HashMap<String, Object> params = new HashMap<String, Object>(4);
        params.put("uid", session.getUid());
        params.put("token", session.getUserToken());
        return params;
    }
}
