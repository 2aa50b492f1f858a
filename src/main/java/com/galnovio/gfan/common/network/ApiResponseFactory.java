/*
 * Converts server responses into Java objects. parse() switches on the response's numeric action
 * code and reads the body stream in one of two ways: through XmlElement.parseXml, or as text that
 * is then treated as JSON or encrypted data. The result goes to one matching helper. Many XML
 * helpers copy child elements and attributes into value objects, string-keyed maps or lists, then
 * call root.clear() before returning. Several helpers also read the Session's installed-app set,
 * or write through DBUtils (buy logs, push items, upgrade records). parse() logs any Exception
 * under the action's tag, closes the stream in every case, and returns null when parsing threw.
 */
package com.galnovio.gfan.common.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import org.apache.commons.codec.binary.Base64;
import com.galnovio.gfan.common.util.Crypter;
import com.galnovio.gfan.common.util.DBUtils;
import com.galnovio.gfan.common.util.SecurityUtil;
import com.galnovio.gfan.common.util.StringUtils;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.util.XmlElement;
import com.galnovio.gfan.common.vo.BuyLog;
import com.galnovio.gfan.common.vo.CardsVerification;
import com.galnovio.gfan.common.vo.CardsVerifications;
import com.galnovio.gfan.common.vo.DownloadItem;
import com.galnovio.gfan.common.vo.PayAndChargeLog;
import com.galnovio.gfan.common.vo.PayAndChargeLogs;
import com.galnovio.gfan.common.vo.ProductDetail;
import com.galnovio.gfan.common.vo.SplashInfo;
import com.galnovio.gfan.common.vo.TagsInfo;
import com.galnovio.gfan.common.vo.UpdateInfo;
import com.galnovio.gfan.common.vo.UpgradeInfo;
import com.galnovio.gfan.common.widget.CornerMark;
import com.galnovio.gfan.vo.ApkInfo;
import com.galnovio.gfan.vo.Banner;
import com.galnovio.gfan.vo.CampaignDetail;
import com.galnovio.gfan.vo.CampaignInfo;
import com.galnovio.gfan.vo.CategoryInfo;
import com.galnovio.gfan.vo.ContentInfo;
import com.galnovio.gfan.vo.DiagramInfo;
import com.galnovio.gfan.vo.GiftInfo;
import com.galnovio.gfan.vo.GroupInfo;
import com.galnovio.gfan.vo.HappyInfo;
import com.galnovio.gfan.vo.ProductInfo;
import com.galnovio.gfan.vo.RecommendInfo;
import com.galnovio.gfan.vo.TopicInfo;
import com.galnovio.gfan.vo.WebViewInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析xml数据的工厂类
 *
 */
public final class ApiResponseFactory {

    /**
     * Log prefix used by parseProductGift.
     */
    private static final String tag = ApiResponseFactory.class.getSimpleName();

    /**
     * The class is never instantiated; every member is static and is reached through parse() or
     * the public helpers.
     */
    private ApiResponseFactory() {

    }

    /**
     * Appends one PayAndChargeLog per element to payAndChargeLogs.payAndChargeLogList. The type
     * argument picks the numeric type code: consume gives 1, buy_app gives 2, charge gives 3. Any
     * other string leaves type at its default. A null or empty list adds nothing, so
     * parseGetPayLog can call this for every kind without checking first.
     */
    private static void getPayAndChargeLog(List<XmlElement> list, PayAndChargeLogs payAndChargeLogs, String type) {
        if (list != null && list.size() > 0) {
            for (XmlElement el : list) {
                PayAndChargeLog payAndChargeLog = new PayAndChargeLog();
                // name and id start from the flag and order_id attributes; the buy_app branch
                // below overwrites both with product values.
                payAndChargeLog.name = el.getAttribute("flag");
                payAndChargeLog.id = Utils.getInt(el.getAttribute("order_id"));
                payAndChargeLog.desc = el.getAttribute("description");
                payAndChargeLog.time = Utils.formatDate(Utils.getLong(el
                        .getAttribute("create_time")));
                // The money attribute is parsed as a float and truncated toward zero, so "12.9" is
                // stored as 12.
                payAndChargeLog.payment = (int) Utils.getFloat(el.getAttribute("money"));
                if ("consume".equals(type)) {
                    payAndChargeLog.type = 1;
                } else if ("charge".equals(type)) {
                    payAndChargeLog.type = 3;
                } else if ("buy_app".equals(type)) {
                    // Purchase entries identify the product rather than the order, so p_id
                    // replaces order_id as the id.
                    payAndChargeLog.id = Utils.getInt(el.getAttribute("p_id"));
                    payAndChargeLog.name = el.getAttribute("name");
                    payAndChargeLog.iconUrl = el.getAttribute("icon_url");
                    payAndChargeLog.type = 2;
                    payAndChargeLog.sourceType = Utils.getInt(el.getAttribute("source_type"));
                }
                payAndChargeLogs.payAndChargeLogList.add(payAndChargeLog);
            }
        }
    }

    /**
     * 把已经安装的系统应用中有新版本的加入到mPreloadInstalled中
     *
     */
    private static void interceptSystemApps(Context context,
            HashMap<String, UpgradeInfo> updateInfo) {
        // Walks every installed package and builds a preload entry for each system app whose
        // package name is a key of updateInfo. Packages that are not system apps are skipped even
        // when they have an upgrade.
        Session session = Session.get(context);
        List<PackageInfo> packageInfos = session.getInstalledAppsInfo();
        // The lock on session.mPreloadInstalled is held for the whole loop, so every put done by
        // loadSystemUpgrade happens while this thread owns that map's monitor.
        synchronized (session.mPreloadInstalled) {
            for (PackageInfo packageInfo : packageInfos) {
                if (Utils.isSystemApp(packageInfo)
                        && updateInfo.containsKey(packageInfo.packageName)) {
                    loadSystemUpgrade(context, packageInfo);
                }
            }
        }
    }

    /**
     * Describes an installed package as a raw HashMap and stores it in session.mPreloadInstalled
     * under its package name. The keys mirror those of the product maps built elsewhere in this
     * class, but the values come from the device rather than the server.
     */
    private static void loadSystemUpgrade(Context context, PackageInfo pi) {
        Session session = Session.get(context);
        HashMap item = new HashMap();
        item.put("packagename", pi.packageName);
        // The value under ldpi_icon_url is the PackageInfo object itself, not a URL string, so
        // readers of this map must handle that type.
        item.put("ldpi_icon_url", pi);
        item.put("name", pi.applicationInfo.loadLabel(context.getPackageManager()));
        // version_name holds the localized R.string.current_version text formatted with the
        // installed versionName, not the bare version string.
        item.put("version_name", context.getString(R.string.current_version,
                pi.versionName));
        item.put("version_code", pi.versionCode);
        // rsa_md5 is the hex text of the MD5 that Utils.getFileSignatureMd5_1 returns for the
        // installed package, formatted by StringUtils.toHexString with its flag set to false.
        item.put("rsa_md5", StringUtils.toHexString(
                Utils.getFileSignatureMd5_1(context, pi.packageName),
                false));
        // Entries built here are always flagged as upgrades.
        item.put("is_upgrade", true);
        session.mPreloadInstalled.put(pi.packageName, item);
    }

    /**
     * Builds a ProductInfo from one product element. When the package is already installed,
     * isFilter decides the outcome: true returns null so the caller drops the item, and false
     * keeps it with product_download 11. Uninstalled packages get 0. Because only isFilter true
     * can yield null, callers that pass false use the result without a null check.
     */
    public static ProductInfo paraseProductInfo(XmlElement element, HashSet<String> installedApps,
            boolean isFilter) {
        ProductInfo info = new ProductInfo();
        String packageName = element.getAttribute("packagename");
        if (installedApps.contains(packageName)) {
            if (isFilter) {
                return null;
            } else {
                info.setProduct_download(11);
            }
        } else {
            info.setProduct_download(0);
        }
        info.setId(element.getAttribute("p_id"));
        info.setPackagename(packageName);
        info.setVersion_name(element.getAttribute("version_name"));
        info.setVersion_code(Utils.getInt(element.getAttribute("version_code")));
        info.setRsa_md5(element.getAttribute("rsa_md5"));
        info.setName(element.getAttribute("name"));
        info.setAuthor_name(element.getAttribute("author_name"));
        // Category text joins two attributes with " > ", so product_type "Games" and sub_category
        // "Puzzle" become "Games > Puzzle".
        info.setSub_category(element.getAttribute("product_type") + " > "
                + element.getAttribute("sub_category"));
        // Ratings arrive as tenths in an integer, so "45" becomes 4.5f.
        info.setRating(Utils.getInt(element.getAttribute("rating")) / 10.0f);
        String size = element.getAttribute("size");
        // Some responses carry the size as app_size instead of size; the first one that is
        // non-empty is formatted.
        if(TextUtils.isEmpty(size)) {
            size = element.getAttribute("app_size");
        }
        info.setApp_size(StringUtils.formatSize(size));
        info.setIcon_url(element.getAttribute("icon_url"));
        info.setShort_description(element.getAttribute("short_description"));
        info.setSource_type(element.getAttribute("source_type"));
        String minflag = element.getAttribute("mini_flag");
        // A corner mark is attached only when mini_flag is present; otherwise cornermark keeps its
        // default.
        if (!TextUtils.isEmpty(minflag)) {
            info.setCornermark(new CornerMark(Utils.getInt(minflag)));
        }
        info.setHot_rating(Utils.getInt(element.getAttribute("hot_rating")));

        return info;
    }

    /**
     * Dispatches on response.action. tagStr labels every log line for this call. Action codes with
     * no case, such as 5, 8, 20, 52 and 55, fall through the switch and the method returns null.
     */
    public static Object parse(Context context, ApiResponse response) {
        Object ret = null;
        String tagStr = "";
        // Each branch reads this stream, either through XmlElement.parseXml or
        // Utils.convertToString. The finally block closes it, so nothing after the switch can read
        // the body again.
        InputStream is = response.content;
        try {
            switch (response.action) {
                case 0:
                    tagStr = "ACTION_LOGIN";
                    // Login and register share one parser because both replies carry the same
                    // account fields.
                    ret = parseLoginOrRegisterResult(XmlElement.parseXml(is));
                    break;
                case 1:
                    tagStr = "ACTION_REGISTER";
                    ret = parseLoginOrRegisterResult(XmlElement.parseXml(is));
                    break;
                case 2:
                    tagStr = "ACTION_GET_COMMENTS";
                    ret = parseComments(XmlElement.parseXml(is));
                    break;
                case 3:
                    tagStr = "ACTION_ADD_COMMENT";
                    ret = parsePostComment(context, XmlElement.parseXml(is));
                    break;
                case 4:
                    tagStr = "ACTION_ADD_RATIONG";
                    // Actions 4, 30, 51, 53, 54, 67 and 68 return true without reading the body,
                    // and action 46 returns "ok". For these the body content never affects the
                    // result.
                    ret = true;
                    break;
                case 6:
                    tagStr = "ACTION_SYNC_BUYLOG";
                    ret = parseSyncBuyLog(context, XmlElement.parseXml(is));
                    break;
                case 7:
                    tagStr = "ACTION_GET_MYRATING";
                    ret = parseMyRating(XmlElement.parseXml(is));
                    break;
                case 9:
                    tagStr = "ACTION_SEARCH";
                    // Search and most list actions pass false, which keeps installed apps and
                    // applies no size cap. Only actions 32 and 61 pass true.
                    ret = parseProductList(
                            context, XmlElement.parseXml(is), false);
                    break;
                case 10:
                    tagStr = "ACTION_GET_PRODUCTS";
                    ret = parseProductList(
                            context, XmlElement.parseXml(is), false);
                    break;
                case 11:
                    tagStr = "ACTION_GET_PRODUCT_DETAIL";
                    ret = parseProductDetail(XmlElement.parseXml(is));
                    break;
                case 12:
                    tagStr = "ACTION_GET_DOWNLOAD_URL";
                    ret = parseDownloadInfo(XmlElement.parseXml(is));
                    break;
                case 13:
                    tagStr = "ACTION_CHECK_NEW_VERSION";
                    ret = parseCheckNewVersion(context, XmlElement.parseXml(is));
                    break;
                case 14:
                    tagStr = "ACTION_CHECK_UPGRADE";
                    ret = parseUpgrade(context, XmlElement.parseXml(is));
                    break;
                case 15:
                    tagStr = "ACTION_GET_BALANCE";
                    ret = parseGetBalance(XmlElement.parseXml(is));
                    break;
                case 16:
                    tagStr = "ACTION_GET_PAY_LOG";
                    ret = parseGetPayLog(context, XmlElement.parseXml(is));
                    break;
                case 17:
                    tagStr = "ACTION_CHARGE";
                    ret = parseChargeResult(XmlElement.parseXml(is));
                    break;
                case 18:
                    tagStr = "ACTION_SYNC_CARDINFO";
                    ret = parseSyncCardinfo(context, XmlElement.parseXml(is));
                    break;
                case 19:
                    tagStr = "ACTION_QUERY_CHARGE_BY_ORDERID";
                    ret = parseQueryChargeResultByOderID(XmlElement.parseXml(is));
                    break;
                case 21:
                    tagStr = "ACTION_SYNC_APPS";
                    ret = parseSyncApps(XmlElement.parseXml(is));
                    break;
                case 22:
                    tagStr = "ACTION_CHECK_NEW_SPLASH";
                    ret = parseNewSplash(XmlElement.parseXml(is));
                    break;
                case 23:
                    tagStr = "ACTION_GET_DETAIL";
                    ret = parseProductDetail(XmlElement.parseXml(is));
                    break;
                case 24:
                    tagStr = "ACTION_GET_ALIPAY_ORDER_INFO";
                    // This action's body is text rather than XML. It is decoded with
                    // response.charset and then decrypted; action 25 goes through the same
                    // decoder.
                    ret = parseGetAlipayOrderInfo(Utils.convertToString(response.content,
                            response.charset));
                    break;
                case 26:
                    tagStr = "ACTION_GET_SEARCH_KEYWORDS";
                    ret = parseSearchKeywords(context, XmlElement.parseXml(is));
                    break;
                case 27:
                    tagStr = "ACTION_BBS_SEARCH";
                    // Only the first line of the body is read. The reader uses the platform
                    // default charset because no charset is passed to InputStreamReader.
                    ret = parseBbsSearchResult(new BufferedReader(new InputStreamReader(is))
                            .readLine());
                    break;
                case 28:
                    tagStr = "ACTION_CHECK_LOG_LEVEL";
                    ret = parseLogLevel(Utils.convertToString(response.content, response.charset));
                    break;
                case 29:
                    tagStr = "ACTION_INSERT_LOG";
                    ret = parseSubmitLog(Utils.convertToString(response.content, response.charset));
                    break;
                // Case order in a switch does not matter, so action 25 sitting between 29 and 30
                // changes nothing.
                case 25:
                    tagStr = "ACTION_QUERY_ALIPAY_RESULT";
                    ret = parseGetAlipayOrderInfo(Utils.convertToString(response.content,
                            response.charset));
                    break;
                case 30:
                    tagStr = "ACTION_DOWN_REPORT";
                    ret = true;
                    break;
                case 31:
                    tagStr = "ACTION_GET_RECOMMEND_NOTIFICATION";
                    ret = parseNotificationRecommend(context, XmlElement.parseXml(is));
                    break;
                case 32:
                    tagStr = "ACTION_GET_RECOMMEND_BY_APP";
                    // Passing true drops installed apps and caps the list at 100 items.
                    ret = parseProductList(context, XmlElement.parseXml(is), true);
                    break;
                case 33:
                    tagStr = "ACTION_GET_SEARCH_RECOMMEND";
                    ret = parseSearchRecommend(Utils.convertToString(response.content,
                            response.charset));
                    break;
                case 34:
                    tagStr = "ACTION_RECOMMEND_BY_USER";
                    ret = parseProductList(context,
                            XmlElement.parseXml(is), false);
                    break;
                case 35:
                    tagStr = "ACTION_COMMON_GETBANNER";
                    ret = parseGetBanner(context,
                            XmlElement.parseXml(is));
                    break;
                case 36:
                    tagStr = "ACTION_GET_HOME_PRODUCTS";
                    ret = parseProductList(context,
                            XmlElement.parseXml(is), false);
                    break;
                case 37:
                    tagStr = "ACTION_GET_CONTENTS";
                    ret = parseContentList(context, XmlElement.parseXml(is));
                    break;

                case 38:
                    tagStr = "ACTION_GET_RECOMMEND_LIST";
                    ret = parseRecommendList(context, XmlElement.parseXml(is));

                    break;
                case 39:

                    tagStr = "ACTION_GET_CATEGORYEX";
                    ret = parseCategoryEx(context, XmlElement.parseXml(is));

                    break;

                case 40:

                    tagStr = "ACTION_GET_NESSESARYINSTALL";
                    ret = parseNessesaryInstall(context, XmlElement.parseXml(is));

                    break;

                case 41:

                    tagStr = "ACTION_GET_TOPICLIST";
                    ret = parseTopicList(context, XmlElement.parseXml(is));

                    break;
                case 42:
                    tagStr = "ACTION_GET_GFANHAPPYHOME";
                    ret = parseGfanHappyHome(context, XmlElement.parseXml(is));

                    break;

                case 43:
                    tagStr = "ACTION_GET_TAGS_BY_APP";
                    ret = parseTagsInDetail(context, XmlElement.parseXml(is));
                    break;
                case 44:
                    tagStr = "ACTION_POST_FEEDBACK";
                    ret = parsePostFeedback(context,
                            Utils.convertToString(response.content, response.charset));
                    break;
                case 45:
                    tagStr = "ACTION_GET_CAMPAIGN_LIST";
                    ret = parseCampaignList(XmlElement.parseXml(is));
                    break;
                case 46:
                    tagStr = "ACTION_CHANGE_PASSWORD";
                    ret = "ok";
                    break;
                case 47:
                    tagStr = "ACTION_GET_CAMPAIGN_APP_LIST";
                    ret = parseCampaignAppList(context, XmlElement.parseXml(is));
                    break;
                case 48:
                    tagStr = "ACTION_GET_CAMPAIGN_DETAIL";
                    ret = parseCampaignDetail(XmlElement.parseXml(is));
                    break;
                case 49:
                    tagStr = "ACTION_GET_HOME_PRODUCT_LIST";
                    ret = parseProductList(context,
                            XmlElement.parseXml(is), false);
                    break;
                case 50:
                    tagStr = "ACTION_GET_CAMPAIGN_WIN";
                    ret = parseCampaignWin(XmlElement.parseXml(is));
                    break;
                case 51:
                    tagStr = "ACTION_POST_TRACKEVENT";
                    ret = true;
                    break;
                case 53:
                    tagStr = "ACTION_POST_CAMPAIGN_RECEIVER_INFO";
                    ret = true;
                    break;
                case 54:
                    tagStr = "ACTION_POST_CLIENTEVENT_REPORT_EXIT";
                    ret = true;
                    break;
                case 56:
                    tagStr = "ACTION_GET_STORE_APP_LIST";
                    ret = parseStoreApp(XmlElement.parseXml(is));
                    break;
                case 57:
                    tagStr = "ACTION_GET_PRODUCT_LIST_FOR_STORE_APP";
                    ret = parseProductList(context, XmlElement.parseXml(is), false);
                    break;
                case 58:
                    tagStr = "ACTION_GET_SEARCH_ANNEX_ENBLE";
                    ret = parseSearchAnnexEnble(XmlElement.parseXml(is));
                    break;
                case 59:
                    tagStr = "ACTION_GET_SEARCH_ABOUT_TEXT";
                    ret = parseSearchAboutText(context, XmlElement.parseXml(is), false);
                    break;
                case 60:
                    tagStr = "ACTION_GET_SHARE_APP";
                    ret = parseShareApp(XmlElement.parseXml(is));
                    break;
                case 61:
                    tagStr = "ACTION_GET_APP_LIST_FOR_FLOAT_WINDOW";
                    ret = parseProductList(context, XmlElement.parseXml(is), true);
                    break;
                case 62:
                    tagStr = "ACTION_GET_HOME_WINDOW";
                    ret = parseHomeWindow(context, XmlElement.parseXml(is));
                    break;
                case 63:
                    tagStr = "ACTION_GET_EBOOK_ENABLE";
                    ret = parseEBookEnable(XmlElement.parseXml(is));
                    break;
                case 64:
                    tagStr = "ACTION_GET_EBOOK_ENABLE";
                    ret = parseH5GameEnable(XmlElement.parseXml(is));
                    break;
                case 65:
                    tagStr = "ACTION_VERIFY_TOKEN";
                    ret = parseVerifyToken(Utils.convertToString(response.content, response.charset));
                    break;
                case 66:
                    tagStr = "ACTION_GET_ADVERT";
                    ret = parseGetAdvert(context, XmlElement.parseXml(is));
                    break;
                case 67:
                    tagStr = "ACTION_UPDATE_USER_INFO";
                    ret = true;
                    break;
                case 68:
                    tagStr = "ACTION_UPDATE_USER_BIRTHDAY";
                    ret = true;

                    break;
            }
        } catch (XmlPullParserException e) {
            Utils.D(tagStr + " has XmlPullParserException", e);
        } catch (IOException e) {
            Utils.D(tagStr + " has IOException", e);
        } catch (JSONException e) {
            Utils.D(tagStr + " has JSONException", e);
        } catch (Exception e) {
            Utils.D(tagStr + " has other unknown Exception", e);
        } finally {
            // Runs whether or not a helper threw, so the response stream is closed on every path.
            Utils.closeStreamSilently(is);
        }

        // The logged text comes from ret.toString(), so a parser result with a costly toString
        // costs that much on every call.
        if (ret != null) {
            // 登录和注册的结果中包含用户token，不打印内容
            Utils.D(tagStr + "'s Response is : "
                    + (response.action == 0 || response.action == 1 ? "[hidden]" : ret.toString()));
        } else {
            Utils.D(tagStr + "'s Response is null");
        }
        return ret;
    }


    /**
     * Reads a JSON object with totalSize, endPosition and a bbsAttJkVOList array, and flattens the
     * array into one list. Each post adds a header map (place_holder true) followed by one map per
     * attached file (place_holder false). For example, two posts with 1 and 2 files produce five
     * entries: header, file, header, file, file. A null line returns null.
     */
    private static HashMap<String, Object> parseBbsSearchResult(String data) {
        if (data == null) {
            return null;
        }
        // The whole raw JSON line is written to the log before parsing.
        Utils.E("parseBbsSearchResult:" + data);
        HashMap<String, Object> result = null;
        try {
            // If the JSON fails after this point, the catch below still returns the partly filled
            // map. A failure in this constructor returns null instead.
            JSONObject resultObject = new JSONObject(data);
            result = new HashMap<String, Object>();
            result.put("total_size", resultObject.getInt("totalSize"));
            result.put("end_position", resultObject.getInt("endPosition"));
            JSONArray rootArray = resultObject.getJSONArray("bbsAttJkVOList");
            final int RootArrayLength = rootArray.length();
             // An empty array leaves the bbsAttJkVOList key absent rather than mapped to an empty
             // list, so readers must handle a missing key.
             if (RootArrayLength > 0) {
                 ArrayList<HashMap<String, Object>> product_list =
                         new ArrayList<HashMap<String, Object>>();
                 for (int i = 0; i < RootArrayLength; i++) {
                     HashMap<String, Object> map = new HashMap<String, Object>();
                     JSONObject bbsAttJkVO = rootArray.getJSONObject(i);
                     // String.valueOf turns any JSON value type into text, so numeric subjects do
                     // not throw as getString on a missing key would.
                     map.put("search_result_title",String.valueOf(bbsAttJkVO.get("subject")));
                     map.put("place_holder", true);
                     product_list.add(map);

                     JSONArray bbsAttJkVOJSONArray = bbsAttJkVO.getJSONArray("bbsAttJkFileVOList");
                     final int bbsAttJkFileVOListLength = bbsAttJkVOJSONArray.length();
                     for (int j = 0; j < bbsAttJkFileVOListLength; j++) {
                         HashMap<String, Object> mapSub = new HashMap<String, Object>();
                         JSONObject bbsAttJkFileVO = bbsAttJkVOJSONArray.getJSONObject(j);
                         mapSub.put("place_holder", false);
                         mapSub.put("search_content_title",String.valueOf(bbsAttJkFileVO.get("fileName")));
                         mapSub.put("downloadUrl",String.valueOf(bbsAttJkFileVO.getString("downloadUrl")));
                         product_list.add(mapSub);
                     }
                 }
                 result.put("bbsAttJkVOList", product_list);
             }
        } catch (JSONException e) {
            Utils.D("have json exception when parse search result from bbs", e);
        }
        return result;
    }

    /**
     * Turns products/product elements into maps for a campaign app list, with paging totals.
     * Returns null when the products element or its product children are missing. Unlike
     * paraseProductInfo, it does not consult installed apps, and the price value can be a String
     * or a styled SpannableStringBuilder.
     */
    private static Object parseCampaignAppList(Context context, XmlElement root) {
        if (root == null) {
            return null;
        }
        Object ret = null;
        XmlElement el = root.getChild("products", 0);
        if (el != null) {
            List<XmlElement> list = el.getChildren("product");
            if (list == null) {
                root.clear();
                return null;
            }
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("total_size", Utils.getInt(el.getAttribute("total_size")));
            result.put("end_position", Utils.getInt(el.getAttribute("end_position")));
            ArrayList<HashMap<String, Object>> product_list = new ArrayList<HashMap<String, Object>>();
            for (XmlElement xml : list) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("p_id", xml.getAttribute("p_id"));
                item.put("packagename", xml.getAttribute("packagename"));
                String version_name = xml.getAttribute("version_name");
                int version_code = Utils.getInt(xml.getAttribute("version_code"));
                item.put("version_name", version_name);
                item.put("version_code", version_code);
                item.put("rsa_md5", xml.getAttribute("rsa_md5"));
                int price = Utils.getInt(xml.getAttribute("price"));
                Object priceInfo;
                if (price == 0) {
                    // A price of 0 shows the localized free text as a plain String.
                    priceInfo = context.getString(R.string.free);
                } else {
                    // Non-zero prices are formatted with R.string.duihuanquan_unit and colored
                    // orange_light across the whole text. Readers of "price" must therefore accept
                    // any CharSequence.
                    String priceInfo1 = context.getString(R.string.duihuanquan_unit, price);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(priceInfo1);
                    ForegroundColorSpan fcs = new ForegroundColorSpan(context.getResources()
                            .getColor(R.color.orange_light));
                    // SPAN_INCLUSIVE_INCLUSIVE covers index 0 to the full length, so the color
                    // applies to every character of the formatted price.
                    ssb.setSpan(fcs, 0, priceInfo1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    priceInfo = ssb;
                }
                item.put("price", priceInfo);
                String is_star_txt = xml.getAttribute("is_star");
                boolean is_star = false;
                if ("1".equals(is_star_txt)) {
                    is_star = true;
                }
                // This list always stores false for is_star and 0 for product_download, so callers
                // see neither star nor installed state from this action.
                item.put("is_star", false);
                item.put("product_download", 0);

                item.put("name", xml.getAttribute("name"));
                item.put("author_name", xml.getAttribute("author_name"));

                item.put("sub_category",
                        xml.getAttribute("product_type") + " > " + xml.getAttribute("sub_category"));
                item.put("pay_category", Utils.getInt(xml.getAttribute("pay_category")));
                item.put("rating", Utils.getInt(xml.getAttribute("rating")) / 10.0f);
                item.put("app_size", StringUtils.formatSize(xml.getAttribute("app_size")));
                item.put("icon_url", xml.getAttribute("icon_url"));
                item.put("short_description", xml.getAttribute("short_description"));
                int download_count = Utils.getInt(xml.getAttribute("download_count"));
                item.put("source_type", xml.getAttribute("source_type"));
                List<XmlElement> flags = xml.getChildren("flag");
                if (null != flags) {
                    // level ends as the highest rank among the recognized flags. The ranks are:
                    // flag 2 is 1, flag 1 is 2, flag 4 is 3, flag 3 is 4. For example, flags 1 and
                    // 2 give level 2, and flags 2 and 3 give level 4. Unrecognized flag text
                    // changes nothing.
                    int level = 0;
                    for (XmlElement e : flags) {
                        String flag = e.getText();
                        if ("1".equals(flag)) { // 本地热门
                            item.put("label_local", true);
                            if (level < 2) {
                                level = 2;
                            }
                        } else if ("2".equals(flag)) { // 干净轻巧
                            item.put("label_clean", true);
                            if (level < 1) {
                                level = 1;
                            }
                        } else if ("3".equals(flag)) {// 独家首发
                            item.put("label_first", true);
                            if (level < 4) {
                                level = 4;
                            }
                        } else if ("4".equals(flag)) {
                            item.put("label_star", true);
                            if (level < 3) {
                                level = 3;
                            }
                        }
                    }
                    // When flag children exist but none is recognized, the corner mark is still
                    // built, with level 0. Items without any flag child get no corner mark key at
                    // all.
                    item.put("corner.product.key", new CornerMark(level));
                }
                product_list.add(item);
            }
            result.put("product_list", product_list);
            ret = result;
        }
        root.clear();
        return ret;

    }

    /**
     * With a non-null root this always returns a CampaignDetail. When no campaign element exists,
     * every field keeps its default value instead of the method returning null.
     */
    private static Object parseCampaignDetail(XmlElement root) {
        if (root == null) {
            return null;
        }
        Object ret = null;
        XmlElement el = root.getChild("campaign", 0);
        CampaignDetail campaign = new CampaignDetail();
        if (null != el) {
            campaign.setCampaignId(el.getAttribute("id"));
            campaign.setName(el.getAttribute("name"));
            campaign.setStart_time(el.getAttribute("start_time"));
            campaign.setEnd_time(el.getAttribute("end_time"));
            campaign.setIntroduction(el.getAttribute("introduction"));
            campaign.setRule(Utils.getInt(el.getAttribute("rule")));
            campaign.setHot(Utils.getInt(el.getAttribute("hot")));
            // The participant count is parsed as a long here, while parseCampaignList parses the
            // same attribute as an int.
            campaign.setJoinPeoples(Utils.getLong(el.getAttribute("joinpeoples")));
            campaign.setPicurl(el.getAttribute("picurl"));
            campaign.setPicrule(el.getAttribute("rulepic"));
            campaign.setIsWin(Utils.getInt(el.getAttribute("iswin")));
            campaign.setPicrule(el.getAttribute("rulepic"));
        }
        root.clear();
        ret = campaign;
        return ret;
    }

    /**
     * Builds a map with paging totals and a CampaignInfo list under the key "campagin_list";
     * readers must use that exact spelling. Without a campaigns element the map is empty. With a
     * campaigns element but no campaign children, the map is returned before even the totals are
     * added.
     */
    public static HashMap<String, Object> parseCampaignList(XmlElement root) {
        if (root == null) {
            return null;
        }
        HashMap<String, Object> ret = null;
        // The whole XML tree is written to the log.
        Utils.E("parseCampaignList :" + root.toString());
        ret = new HashMap<String, Object>();
        ArrayList<CampaignInfo> list = new ArrayList<CampaignInfo>();
        XmlElement el = root.getChild("campaigns", 0);
        if (null != el) {
            List<XmlElement> l = el.getChildren("campaign");
            if (l == null) {
                root.clear();
                return ret;
            }
            ret.put("total_size", Utils.getInt(el.getAttribute("total_size")));

            ret.put("end_position", Utils.getInt(el.getAttribute("end_position")));
            for (XmlElement xml : l) {
                CampaignInfo campaign = new CampaignInfo();
                campaign.setId(xml.getAttribute("campaignid"));
                campaign.setName(xml.getAttribute("name"));
                campaign.setStartTime(xml.getAttribute("start_time"));
                campaign.setEndTime(xml.getAttribute("end_time"));
                campaign.setIntroduction((xml.getAttribute("introduction")));
                campaign.setRule(xml.getAttribute("rule"));
                // Two attributes feed two fields: the raw "hot" string goes to setIsHot, and the
                // numeric hot_count goes to setHot.
                campaign.setIsHot(xml.getAttribute("hot"));
                campaign.setJoinpeople(Utils.getInt(xml.getAttribute("joinpeoples")));

                campaign.setPicurl(xml.getAttribute("picurl"));
                campaign.setIswin(Utils.getInt(xml.getAttribute("iswin")));
                campaign.setRulepic(xml.getAttribute("rulepic"));

                campaign.setHot(Utils.getLong(xml.getAttribute("hot_count")));
                String activate = xml.getAttribute("isactivate");
                // A missing or empty isactivate counts as "0". Any other value counts as active,
                // so "1" and "2" both give true.
                if (TextUtils.isEmpty(activate)) {
                    activate = "0";
                }
                campaign.setActivate(!"0".equals(activate));
                list.add(campaign);
            }
            ret.put("campagin_list", list);
        }
        root.clear();
        return ret;
    }

    /**
     * Never returns null. A null root or a missing campaign element both yield an empty map, so
     * callers test for keys rather than null.
     */
    private static Object parseCampaignWin(XmlElement root) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (null == root) {
            return result;
        }

        XmlElement el = root.getChild("campaign", 0);
        if (el != null) {
            result.put("id", el.getAttribute("id"));
            result.put("name", el.getAttribute("name"));
            result.put("prize_name", el.getAttribute("prize_name"));
            result.put("iswin", Utils.getInt(el.getAttribute("iswin")));
            result.put("share_pic1", el.getAttribute("share_pic1"));
            result.put("share_pic2", el.getAttribute("share_pic2"));
            result.put("share_pic3", el.getAttribute("share_pic3"));
        }

        root.clear();
        return result;
    }

    /**
     * Returns CategoryInfo objects sorted by their pos text. The result is null only for a null
     * root; a missing categorys element or no category children give an empty list.
     */
    public static ArrayList<CategoryInfo> parseCategoryEx(Context context, XmlElement root) {
        if (root == null) {
            return null;
        }
        ArrayList<CategoryInfo> ret = new ArrayList<CategoryInfo>();
        XmlElement el = root.getChild("categorys", 0);
        if (el == null) {
            root.clear();
            return ret;
        }
        List<XmlElement> l = el.getChildren("category");
        if (l == null) {
            root.clear();
            return ret;
        }
        for (XmlElement xml : l) {
            CategoryInfo categoryinfo = new CategoryInfo();
            categoryinfo.setCategory_id(xml.getAttribute("category_id"));
            categoryinfo.setId(xml.getAttribute("id"));
            categoryinfo.setType(xml.getAttribute("type"));
            categoryinfo.setDescription(xml.getAttribute("description"));
            categoryinfo.setPos(xml.getAttribute("pos"));
            categoryinfo.setTitle(xml.getAttribute("title"));
            categoryinfo.setLogo(xml.getAttribute("logo"));
            categoryinfo.setCount(Utils.getLong(xml.getAttribute("count")));
            ret.add(categoryinfo);
        }
        // pos is compared as a string, so the order is lexicographic: "10" sorts before "9", and
        // "2" sorts after "10".
        Collections.sort(ret, new Comparator<CategoryInfo>() {

            @Override
            public int compare(CategoryInfo lhs, CategoryInfo rhs) {
                return lhs.getPos().compareTo(rhs.getPos());
            }
        });
        root.clear();
        return ret;

    }

    /**
     * Returns the order_id attribute of pay_result, or null when that element is absent.
     */
    private static String parseChargeResult(XmlElement root) {
        if (root == null) {
            return null;
        }
        String ret = null;
        XmlElement el = root.getChild("pay_result", 0);
        if (el != null) {
            ret = el.getAttribute("order_id");
        }
        root.clear();
        return ret;
    }

    /**
     * Reads the update_level text. Level 0 means no update and returns null. Any other level
     * yields an UpdateInfo carrying that level and whichever optional version, description, URL
     * and force-update elements are present.
     */
    private static UpdateInfo parseCheckNewVersion(Context context, XmlElement root) {
        if (root == null) {
            return null;
        }
        UpdateInfo ret = null;
        String updateLevel;
        XmlElement el = root.getChild("update_level", 0);
        updateLevel = el.getText();
        int level = Utils.getInt(updateLevel);

        if (level == 0) {
            root.clear();
        } else {
            ret = new UpdateInfo();
            ret.setUpdageLevel(level);
            // Each optional child is looked up separately, so a missing one leaves only that field
            // at its default.
            el = root.getChild("version_code", 0);
            if (el != null) {
                ret.setVersionCode(Utils.getInt(el.getText()));
            }
            el = root.getChild("version_name", 0);
            if (el != null) {
                ret.setVersionName(el.getText());
            }
            el = root.getChild("description", 0);
            if (el != null) {
                ret.setDescription(el.getText());
            }
            el = root.getChild("apk_url", 0);
            if (el != null) {
                ret.setApkUrl(el.getText());
            }
            el = root.getChild("force_updates", 0);
            if (el != null) {
                ret.setForceUpdates(el.getText());
            }
            root.clear();
        }
        return ret;
    }

    /**
     * Builds a map with total_size and, when that total is positive, a comment_list of maps. If
     * the total is positive but no comment elements exist, the method returns null. A total of 0
     * returns the map without comment_list.
     */
    private static Object parseComments(XmlElement root) {
        if (root == null) {
            return null;
        }
        Object ret = null;
        XmlElement el = root.getChild("comments", 0);
        if (el != null) {
            HashMap<String, Object> result = new HashMap<String, Object>();
            int size = Utils.getInt(el.getAttribute("total_size"));
            result.put("total_size", size);
            if (size > 0) {
                ArrayList<HashMap<String, Object>> comment_list = new ArrayList<HashMap<String, Object>>();
                List<XmlElement> list = el.getChildren("comment");
                if (list == null) {
                    return ret;
                }
                for (XmlElement xml : list) {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("comment_id", xml.getAttribute("comment_id"));
                    item.put("author", xml.getAttribute("author"));
                    item.put("comment", xml.getAttribute("comment"));
                    // The date attribute is a number, converted to display text by
                    // Utils.formatTime.
                    item.put("date",
                            Utils.formatTime(Utils.getLong(xml.getAttribute("date"))));
                    comment_list.add(item);
                }
                result.put("comment_list", comment_list);
            }
            ret = result;
        }
        root.clear();
        return ret;
    }

    /**
     * Builds a map with paging totals and a ContentInfo list. When an entry has an embedded
     * product, it is parsed with installed apps kept. The product's name is replaced by the
     * content's app_name whenever that is non-empty.
     */
    public static HashMap<String, Object> parseContentList(Context context, XmlElement root) {
        if (root == null) {
            return null;
        }
        HashMap<String, Object> ret = new HashMap<String, Object>();
        XmlElement el = root.getChild("content_list", 0);
        if (el != null) {
            ret.put("total_size", Utils.getInt(el.getAttribute("total_size")));
            ret.put("end_position", Utils.getInt(el.getAttribute("end_position")));

            List<XmlElement> list = el.getChildren("content");
            if (list == null) {
                root.clear();
                return ret;
            }
            HashSet<String> mInstalledApps = Session.get(context).getInstalledApps();
            ArrayList<ContentInfo> content_list = new ArrayList<ContentInfo>();
            for (XmlElement xml : list) {
                ContentInfo content = new ContentInfo();
                content.setId(Utils.getInt(xml.getAttribute("id")));
                content.setAppid(xml.getAttribute("app_id"));
                content.setDescription(xml.getAttribute("description"));
                content.setName(xml.getAttribute("app_name"));
                content.setLogo(xml.getAttribute("logo"));
                String time = xml.getAttribute("publish_time");
                if (time != null) {
                    // publish_time is parsed with the pattern yyyy-MM-dd; the setter is skipped
                    // only when the attribute is absent.
                    content.setPublishTime(Utils.stringToDate(time, "yyyy-MM-dd"));
                }
                content.setTitle(xml.getAttribute("title"));

                XmlElement ele = xml.getChild("product", 0);
                if (null != ele) {
                    // With isFilter false, paraseProductInfo cannot return null here, so the
                    // product is dereferenced directly.
                    ProductInfo product = paraseProductInfo(ele, mInstalledApps, false);
                    String name = product.getName();
                    product.setName(TextUtils.isEmpty(content.getName()) ? name : content.getName());
                    content.setProductinfo(product);
                }
                content_list.add(content);
            }
            ret.put("content_list", content_list);
        }
        root.clear();
        return ret;
    }

    /**
     * Returns the download target (product id, package, URL and file MD5) from download_info, or
     * null when that element is absent.
     */
    private static DownloadItem parseDownloadInfo(XmlElement root) {
        if (root == null) {
            return null;
        }
        DownloadItem ret = null;
        XmlElement el = root.getChild("download_info", 0);
        if (el != null) {
            ret = new DownloadItem();
            ret.pId = el.getAttribute("p_id");
            ret.packageName = el.getAttribute("packagename");
            ret.url = el.getAttribute("url");
            ret.fileMD5 = el.getAttribute("filemd5");
        }
        root.clear();
        return ret;
    }

    /**
     * Scans entity children for the key MCO_CHANNELE_EBOOK and returns its value attribute. The
     * first match wins. A null root or no matching key gives the empty string, never null.
     */
    private static String parseEBookEnable(XmlElement root) {
        if (root == null) {
            return "";
        }

        Utils.E("parseEBookEnable:" + root.toString());

        List<XmlElement> list = root.getChildren("entity");

        String result = null;

        for (XmlElement el : list) {

            String key = el.getAttribute("key");

            if ("MCO_CHANNELE_EBOOK" .equals(key)) {
                result = el.getAttribute("value");
                break;
            }

        }
        Utils.E("parseEBookEnable: result" + result);
        return result == null ? "" : result;
    }

    /**
     * Returns true only when a recommend element has follow_flag "1". The tree is cleared in both
     * branches.
     */
    private static boolean parseFllowResult(XmlElement root) {
        if (root == null) {
            return false;
        }
        boolean ret = false;
        XmlElement el = root.getChild("recommend", 0);
        if (el != null && "1".equals(el.getAttribute("follow_flag"))) {
            ret = true;
            root.clear();
        } else {
            root.clear();
        }
        return ret;
    }

    /**
     * Reads only the first banner element and builds a typed Banner for product, topic, campaign
     * or webview. Any other type returns null. Settings come from the JSON in the properties
     * attribute. If that attribute is absent or not valid JSON, jso stays null and each field gets
     * its fallback: "" for text, "0" for counts, 1L for time.
     */
    public static Banner parseGetAdvert(Context context, XmlElement root) {
        if (root == null) {
            return null;
        }

        Utils.E("parse parseGetAdvert:" + root.toString());
        Banner b = null;

        XmlElement el = root.getChild("banner", 0);
        String bannername = el.getAttribute("name");
        String target_id = el.getAttribute("id");
        String bannerid = el.getAttribute("bannerid");
        String bannerlogo = el.getAttribute("logo");
        String bannertype = el.getAttribute("type");
        String position = el.getAttribute("position");

        String properties = el.getAttribute("properties");

        JSONObject jso = null;
        try {
            // A parse failure is swallowed so that jso stays null and the fallbacks below apply.
            jso = properties == null ? null : new JSONObject(properties);
        } catch (JSONException e) {
        }

        if ("product".equals(bannertype)) {
            ApkInfo productinfo = new ApkInfo();
            productinfo.setId(target_id);
            productinfo.setName(bannername);
            String pkgname = null;
            try {
                // A properties object without a package key throws JSONException, and the catch
                // sets an empty package name.
                pkgname = jso == null ? "" : jso.getString("package");
                productinfo.setPkgname(pkgname);
            } catch (JSONException e) {
                productinfo.setPkgname("");
            }
            b = new Banner<ApkInfo>(productinfo);
            b.setmBannertype(bannertype);
            b.setLogo(bannerlogo);
            b.setPosition(position);
            b.setId(bannerid);
        } else if ("topic".equals(bannertype)) {
            TopicInfo productinfo = new TopicInfo();
            productinfo.setId(target_id);
            String title = null;
            String description = null;
            String logo = null;
            int app_count = 0;
            int browse_count = 0;
            long hot_count = 0L;

            // The first missing key throws and ends this block, so later fields keep their
            // defaults. For example, properties with a title but no description set only the
            // title.
            try {
                title = jso == null ? "" : jso.getString("title");
                productinfo.setTitle(title);
                description = jso == null ? "" : jso.getString("description");
                productinfo.setDescription(description);
                logo = jso == null ? "" : jso.getString("logo");
                productinfo.setLogo(logo);
                app_count = Utils.getInt(jso == null ? "0" : jso.getString("app_count"));
                productinfo.setApp_count(app_count);
                browse_count = Utils.getInt(jso == null ? "0" : jso.getString("browse_count"));
                productinfo.setBrowse_count(browse_count);
                hot_count = Utils.getLong(jso == null ? "0" : jso.getString(("hot_count")));
                productinfo.setHot(hot_count);
            } catch (JSONException e) {
            }
            b = new Banner<TopicInfo>(productinfo);
            b.setmBannertype(bannertype);
            b.setLogo(bannerlogo);
            b.setPosition(position);
            b.setId(bannerid);
        } else if ("campaign".equals(bannertype)) {
            CampaignInfo production = new CampaignInfo();
            production.setId(target_id);
            production.setName(bannername);

            try {
                production.setStartTime(jso == null ? "" : jso.getString("startTime"));
                production.setEndTime(jso == null ? "" : jso.getString("endTime"));
                production.setIntroduction((jso == null ? "" : jso.getString("introduction")));
                production.setRule(jso == null ? "" : jso.getString("rule"));
                production.setIsHot(jso == null ? "" : jso.getString("isHot"));
                production.setJoinpeople(Utils.getInt(jso == null ? "0" : jso
                        .getString("joinpeople")));

                production.setPicurl(jso == null ? "" : jso.getString("picurl"));
                production.setIswin(Utils.getInt(jso == null ? "0" : jso.getString("iswin")));
                production.setRulepic(jso == null ? "" : jso.getString("rulepic"));
                production.setSharePic1(jso == null ? "" : jso.getString("sharePic1"));
                production.setSharePic2(jso == null ? "" : jso.getString("sharePic2"));
                production.setSharePic3(jso == null ? "" : jso.getString("sharePic3"));

                // The name from properties overwrites the banner's name attribute set above, or
                // sets "" when jso is null.
                production.setName(jso == null ? "" : jso.getString(("name")));
                production.setHot(Utils.getLong(jso == null ? "0" : jso
                        .getString(("hot_count"))));
                // Active only when properties exist and isactivate is exactly "1". A missing key
                // throws and leaves activate at its default.
                production.setActivate(jso != null && jso.getString("isactivate").equals("1"));
            } catch (JSONException e) {
            }
            b = new Banner<CampaignInfo>(production);
            b.setmBannertype(bannertype);
            b.setLogo(bannerlogo);
            b.setPosition(position);
            b.setId(bannerid);
        } else if ("webview".equals(bannertype)) {
            WebViewInfo productinfo = new WebViewInfo();
            productinfo.setId(target_id);

            String url = null;
            // time starts at 1L and stays there when properties are missing.
            long time = 1L;
            String title = null;

            try {
                url = jso == null ? "" : jso.getString("url");
                productinfo.setUrl(url);

                time = jso == null ? 1L : jso.getLong("time");
                productinfo.setTime(time);

                title = jso == null ? "" : jso.getString("title");
                productinfo.setTitle(title);
            } catch (JSONException e) {
                productinfo.setUrl("");
            }
            b = new Banner<WebViewInfo>(productinfo);
            b.setmBannertype(bannertype);
            b.setLogo(bannerlogo);
            b.setPosition(position);
            b.setId(bannerid);
        }

        return b;

    }

    /**
     * Handles the body of actions 24 and 25. It Base64-decodes the text with commons-codec,
     * decrypts the bytes with Crypter using SecurityUtil.SECRET_KEY_HTTP_CHARGE_ALIPAY, and parses
     * the plaintext as a JSON object. The bytes become a String in the platform default charset. A
     * JSONException propagates to parse(), which logs it and returns null.
     */
    private static JSONObject parseGetAlipayOrderInfo(String response) throws JSONException {
        byte[] b = Base64.decodeBase64(response);
        Crypter multicrypter = new Crypter();
        return new JSONObject(new String(multicrypter.decrypt(b,
                SecurityUtil.SECRET_KEY_HTTP_CHARGE_ALIPAY)));
    }

    /**
     * Returns the text of the result element, or null when it is absent.
     */
    private static String parseGetBalance(XmlElement root) {
        if (root == null) {
            return null;
        }
        String ret = null;
        XmlElement el = root.getChild("result", 0);
        if (el != null) {
            ret = el.getText();
        }
        root.clear();
        return ret;
    }

    /**
     * Builds one Banner per banner child in document order, using the same properties rules as
     * parseGetAdvert. It adds a diagram type that carries only the target id. Unknown types are
     * skipped. The list is never null, so an empty list means nothing usable was found.
     */
    public static ArrayList<Banner> parseGetBanner(Context context, XmlElement root) {
        ArrayList<Banner> bannerinfos = new ArrayList<Banner>();
        if (root == null) {
            return bannerinfos;
        }

        Utils.E("parse GetBanner:" + root.toString());
        List<XmlElement> list = root.getChildren("banner");
        if (list == null) {
            root.clear();
            return bannerinfos;
        }
        for (XmlElement el : list) {
            String bannername = el.getAttribute("name");
            String target_id = el.getAttribute("id");
            String bannerid = el.getAttribute("bannerid");
            String bannerlogo = el.getAttribute("logo");
            String bannertype = el.getAttribute("type");
            String position = el.getAttribute("position");
            String properties = el.getAttribute("properties");
            JSONObject jso = null;
            try {
                jso = properties == null ? null : new JSONObject(properties);
            } catch (JSONException e) {
            }

            if ("product".equals(bannertype)) {
                ApkInfo productinfo = new ApkInfo();
                productinfo.setId(target_id);
                productinfo.setName(bannername);
                String pkgname = null;
                try {
                    pkgname = jso == null ? "" : jso.getString("package");
                    productinfo.setPkgname(pkgname);
                } catch (JSONException e) {
                    productinfo.setPkgname("");
                }
                Banner b = new Banner<ApkInfo>(productinfo);
                b.setmBannertype(bannertype);
                b.setLogo(bannerlogo);
                b.setPosition(position);
                b.setId(bannerid);
                bannerinfos.add(b);
            } else if ("topic".equals(bannertype)) {
                TopicInfo productinfo = new TopicInfo();
                productinfo.setId(target_id);
                String title = null;
                String description = null;
                String logo = null;
                int app_count = 0;
                int browse_count = 0;
                long hot_count = 0L;

                try {
                    title = jso == null ? "" : jso.getString("title");
                    productinfo.setTitle(title);
                    description = jso == null ? "" : jso.getString("description");
                    productinfo.setDescription(description);
                    logo = jso == null ? "" : jso.getString("logo");
                    productinfo.setLogo(logo);
                    app_count = Utils.getInt(jso == null ? "0" : jso.getString("app_count"));
                    productinfo.setApp_count(app_count);
                    browse_count = Utils.getInt(jso == null ? "0" : jso.getString("browse_count"));
                    productinfo.setBrowse_count(browse_count);
                    hot_count = Utils.getLong(jso == null ? "0" : jso.getString(("hot_count")));
                    productinfo.setHot(hot_count);
                } catch (JSONException e) {
                }
                Banner b = new Banner<TopicInfo>(productinfo);
                b.setmBannertype(bannertype);
                b.setLogo(bannerlogo);
                b.setPosition(position);
                b.setId(bannerid);
                bannerinfos.add(b);
            } else if ("campaign".equals(bannertype)) {
                CampaignInfo production = new CampaignInfo();
                production.setId(target_id);
                production.setName(bannername);

                try {
                    production.setStartTime(jso == null ? "" : jso.getString("startTime"));
                    production.setEndTime(jso == null ? "" : jso.getString("endTime"));
                    production.setIntroduction((jso == null ? "" : jso.getString("introduction")));
                    production.setRule(jso == null ? "" : jso.getString("rule"));
                    production.setIsHot(jso == null ? "" : jso.getString("isHot"));
                    production.setJoinpeople(Utils.getInt(jso == null ? "0" : jso
                            .getString("joinpeople")));

                    production.setPicurl(jso == null ? "" : jso.getString("picurl"));
                    production.setIswin(Utils.getInt(jso == null ? "0" : jso.getString("iswin")));
                    production.setRulepic(jso == null ? "" : jso.getString("rulepic"));
                    production.setSharePic1(jso == null ? "" : jso.getString("sharePic1"));
                    production.setSharePic2(jso == null ? "" : jso.getString("sharePic2"));
                    production.setSharePic3(jso == null ? "" : jso.getString("sharePic3"));

                    production.setName(jso == null ? "" : jso.getString(("name")));
                    production.setHot(Utils.getLong(jso == null ? "0" : jso
                            .getString(("hot_count"))));
                    production.setActivate(jso != null && jso.getString("isactivate").equals("1"));
                } catch (JSONException e) {
                }
                Banner b = new Banner<CampaignInfo>(production);
                b.setmBannertype(bannertype);
                b.setLogo(bannerlogo);
                b.setPosition(position);
                b.setId(bannerid);
                bannerinfos.add(b);
            } else if ("webview".equals(bannertype)) {
                WebViewInfo productinfo = new WebViewInfo();
                productinfo.setId(target_id);

                String url = null;

                try {
                    // In this branch only the URL is read from properties; time and title keep
                    // their defaults.
                    url = jso == null ? "" : jso.getString("url");
                    productinfo.setUrl(url);
                } catch (JSONException e) {
                    productinfo.setUrl("");
                }
                Banner b = new Banner<WebViewInfo>(productinfo);
                b.setmBannertype(bannertype);
                b.setLogo(bannerlogo);
                b.setPosition(position);
                b.setId(bannerid);
                bannerinfos.add(b);
            } else if ("diagram".equals(bannertype)) {
                // Diagram banners carry only the target id; their properties are never read.
                DiagramInfo ProductsAD = new DiagramInfo();
                ProductsAD.setId(target_id);

                Banner b = new Banner<DiagramInfo>(ProductsAD);
                b.setmBannertype(bannertype);
                b.setLogo(bannerlogo);
                b.setPosition(position);
                b.setId(bannerid);
                bannerinfos.add(b);
            } else if ("webview".equals(bannertype)) {
                WebViewInfo productinfo = new WebViewInfo();
                productinfo.setId(target_id);

                String url = null;
                long time = 1L;
                String title = null;

                try {
                    url = jso == null ? "" : jso.getString("url");
                    productinfo.setUrl(url);

                    time = jso == null ? 1L : jso.getLong("time");
                    productinfo.setTime(time);

                    title = jso == null ? "" : jso.getString("title");
                    productinfo.setTitle(title);
                } catch (JSONException e) {
                    productinfo.setUrl("");
                }
                Banner b = new Banner<WebViewInfo>(productinfo);
                b.setmBannertype(bannertype);
                b.setLogo(bannerlogo);
                b.setPosition(position);
                b.setId(bannerid);
                bannerinfos.add(b);
            }
        }
        root.clear();
        return bannerinfos;
    }

    /**
     * Collects consume, charge and buy_app entries into one PayAndChargeLogs. The three calls run
     * in that order, so the combined list is grouped by kind rather than interleaved by time.
     * Returns null when the logs element is absent.
     */
    private static PayAndChargeLogs parseGetPayLog(Context context, XmlElement root) {
        if (root == null) {
            return null;
        }
        PayAndChargeLogs ret = null;
        XmlElement el = root.getChild("logs", 0);
        if (el != null) {
            ret = new PayAndChargeLogs();
            ret.endPosition = Utils.getInt(el.getAttribute("end_position"));
            ret.totalSize = Utils.getInt(el.getAttribute("total_size"));
            getPayAndChargeLog(el.getChildren("consume"), ret, "consume");
            getPayAndChargeLog(el.getChildren("charge"), ret, "charge");
            getPayAndChargeLog(el.getChildren("buy_app"), ret, "buy_app");
        }
        root.clear();
        return ret;
    }

    /**
     * Flattens req_category groups into one list. Each group adds a header map (place_holder true,
     * app_title from the group name) followed by one map per product. Installed products get
     * is_installed true; the others get is_checked false, so each product map has exactly one of
     * these two keys. Returns null when there are no groups.
     */
    private static Object parseGetRequired(Context context, XmlElement root) {
        if (root == null) {
            return null;
        }
        ArrayList<HashMap<String, Object>> list = null;
        List<XmlElement> group = root.getChildren("req_category");
        if (group != null && group.size() > 0) {
            list = new ArrayList<HashMap<String, Object>>();
            HashSet<String> mInstalledApps = Session.get(context).getInstalledApps();
            for (XmlElement el : group) {
                HashMap<String, Object> temp = null;
                HashMap<String, Object> items = new HashMap<String, Object>();
                // temp first points at the group header, then is reassigned to each new product
                // map.
                temp = items;
                temp.put("place_holder", true);
                temp.put("app_title", el.getAttribute("name"));
                List<XmlElement> apps = el.getChildren("product");
                // The header is added before its products, so each group's header precedes its
                // items.
                list.add(temp);
                if (apps != null && apps.size() != 0) {
                    for (XmlElement app : apps) {
                        temp = new HashMap<String, Object>();
                        temp.put("place_holder", false);
                        temp.put("p_id", app.getAttribute("p_id"));
                        temp.put("logo", app.getAttribute("icon_url"));
                        temp.put("app_title", app.getAttribute("name"));
                        temp.put("app_detail", app.getAttribute("short_description"));
                        String pkgName = app.getAttribute("packagename");
                        temp.put("packagename", pkgName);
                        if (mInstalledApps.contains(pkgName)) {
                            temp.put("is_installed", true);
                        } else {
                            temp.put("is_checked", false);
                        }
                        list.add(temp);
                    }
                }
            }
        }
        root.clear();
        return list;
    }

    /**
     * Turns topic children into HappyInfo objects. mark is true when the count attribute parses to
     * more than 0, so "3" marks the entry and "0" does not.
     */
    public static ArrayList<HappyInfo> parseGfanHappyHome(Context context, XmlElement root) {
        if (root == null) {
            return null;
        }
        ArrayList<HappyInfo> result = new ArrayList<HappyInfo>();

        Utils.E("parseGfanHappyHome:" + root.toString());

        List<XmlElement> list = root.getChildren("topic");
        if (list == null) {
            root.clear();
            return result;
        }
        for (XmlElement el : list) {

            HappyInfo hi = new HappyInfo();
            hi.setLogo(el.getAttribute("logo"));
            hi.setType(el.getAttribute("type"));
            hi.setMark(Utils.getInt(el.getAttribute("count")) > 0 ? true : false);
            result.add(hi);
        }
        root.clear();
        return result;
    }

    /**
     * Same lookup as parseEBookEnable, but for the key MCO_H5GAME_DEMO. It returns "" when the
     * root is null or no entry matches.
     */
    private static String parseH5GameEnable(XmlElement root) {
        if (root == null) {
            return "";
        }

        Utils.E("parseH5GameEnable:" + root.toString());

        List<XmlElement> list = root.getChildren("entity");

        String result = null;

        for (XmlElement el : list) {

            String key = el.getAttribute("key");

            if ("MCO_H5GAME_DEMO" .equals(key)) {
                result = el.getAttribute("value");
                break;
            }

        }
        Utils.E("parseH5GameEnable: result" + result);
        return result == null ? "" : result;
    }

    /**
     * Builds home-window banners with the same rules as parseGetBanner: product, topic, campaign,
     * webview (URL only) and diagram types. Unknown types are skipped. The list is never null, and
     * it is logged before returning.
     */
    public static ArrayList<Banner> parseHomeWindow(Context context, XmlElement root) {
        ArrayList<Banner> retList = new ArrayList<Banner>();
        if (root == null) {
            return retList;
        }

        Utils.E("parseHomeWindow:" + root.toString());
        List<XmlElement> list = root.getChildren("banner");
        if (list == null) {
            Utils.E("parseHomeWindow:  retList:" + retList);
            root.clear();
            return retList;
        }
        for (XmlElement el : list) {
            String bannername = el.getAttribute("name");
            String target_id = el.getAttribute("id");
            String bannerid = el.getAttribute("bannerid");
            String bannerlogo = el.getAttribute("logo");
            String bannertype = el.getAttribute("type");
            String position = el.getAttribute("position");

            String properties = el.getAttribute("properties");

            JSONObject jso = null;
            try {
                jso = properties == null ? null : new JSONObject(properties);
            } catch (JSONException e) {
            }

            if ("product".equals(bannertype)) {
                ApkInfo productinfo = new ApkInfo();
                productinfo.setId(target_id);
                productinfo.setName(bannername);
                String pkgname = null;
                try {
                    pkgname = jso == null ? "" : jso.getString("package");
                    productinfo.setPkgname(pkgname);
                } catch (JSONException e) {
                    productinfo.setPkgname("");
                }
                Banner b = new Banner<ApkInfo>(productinfo);
                b.setmBannertype(bannertype);
                b.setLogo(bannerlogo);
                b.setPosition(position);
                b.setId(bannerid);
                retList.add(b);
            } else if ("topic".equals(bannertype)) {
                TopicInfo productinfo = new TopicInfo();
                productinfo.setId(target_id);
                String title = null;
                String description = null;
                String logo = null;
                int app_count = 0;
                int browse_count = 0;
                long hot_count = 0L;

                try {
                    title = jso == null ? "" : jso.getString("title");
                    productinfo.setTitle(title);
                    description = jso == null ? "" : jso.getString("description");
                    productinfo.setDescription(description);
                    logo = jso == null ? "" : jso.getString("logo");
                    productinfo.setLogo(logo);
                    app_count = Utils.getInt(jso == null ? "0" : jso.getString("app_count"));
                    productinfo.setApp_count(app_count);
                    browse_count = Utils.getInt(jso == null ? "0" : jso.getString("browse_count"));
                    productinfo.setBrowse_count(browse_count);
                    hot_count = Utils.getLong(jso == null ? "0" : jso.getString(("hot_count")));
                    productinfo.setHot(hot_count);
                } catch (JSONException e) {
                }
                Banner b = new Banner<TopicInfo>(productinfo);
                b.setmBannertype(bannertype);
                b.setLogo(bannerlogo);
                b.setPosition(position);
                b.setId(bannerid);
                retList.add(b);
            } else if ("campaign".equals(bannertype)) {
                CampaignInfo production = new CampaignInfo();
                production.setId(target_id);
                production.setName(bannername);

                try {
                    production.setStartTime(jso == null ? "" : jso.getString("startTime"));
                    production.setEndTime(jso == null ? "" : jso.getString("endTime"));
                    production.setIntroduction((jso == null ? "" : jso.getString("introduction")));
                    production.setRule(jso == null ? "" : jso.getString("rule"));
                    production.setIsHot(jso == null ? "" : jso.getString("isHot"));
                    production.setJoinpeople(Utils.getInt(jso == null ? "0" : jso
                            .getString("joinpeople")));

                    production.setPicurl(jso == null ? "" : jso.getString("picurl"));
                    production.setIswin(Utils.getInt(jso == null ? "0" : jso.getString("iswin")));
                    production.setRulepic(jso == null ? "" : jso.getString("rulepic"));
                    production.setSharePic1(jso == null ? "" : jso.getString("sharePic1"));
                    production.setSharePic2(jso == null ? "" : jso.getString("sharePic2"));
                    production.setSharePic3(jso == null ? "" : jso.getString("sharePic3"));

                    production.setName(jso == null ? "" : jso.getString(("name")));
                    production.setHot(Utils.getLong(jso == null ? "0" : jso
                            .getString(("hot_count"))));
                    production.setActivate(jso != null && jso.getString("isactivate").equals("1"));
                } catch (JSONException e) {
                }
                Banner b = new Banner<CampaignInfo>(production);
                b.setmBannertype(bannertype);
                b.setLogo(bannerlogo);
                b.setPosition(position);
                b.setId(bannerid);
                retList.add(b);
            } else if ("webview".equals(bannertype)) {
                WebViewInfo productinfo = new WebViewInfo();
                productinfo.setId(target_id);

                String url = null;

                try {
                    url = jso == null ? "" : jso.getString("url");
                    productinfo.setUrl(url);
                } catch (JSONException e) {
                    productinfo.setUrl("");
                }
                Banner b = new Banner<WebViewInfo>(productinfo);
                b.setmBannertype(bannertype);
                b.setLogo(bannerlogo);
                b.setPosition(position);
                b.setId(bannerid);
                retList.add(b);
            } else if ("diagram".equals(bannertype)) {
                DiagramInfo ProductsAD = new DiagramInfo();
                ProductsAD.setId(target_id);

                Banner b = new Banner<DiagramInfo>(ProductsAD);
                b.setmBannertype(bannertype);
                b.setLogo(bannerlogo);
                b.setPosition(position);
                b.setId(bannerid);
                retList.add(b);
            }
        }
        Utils.E("parseHomeWindow:  retList:" + retList);

        root.clear();
        return retList;
    }

    /**
     * Copies every top-level key of the JSON object into a string map. org.json's getString turns
     * numbers and booleans into text, so {"level":3} gives "3". Invalid JSON throws to parse().
     */
    private static HashMap<String, String> parseLogLevel(String response) throws JSONException {
        JSONObject jsonObj = new JSONObject(response);
        Iterator<String> iterator = jsonObj.keys();
        HashMap<String, String> result = new HashMap<String, String>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            result.put(key, jsonObj.getString(key));
        }
        return result;
    }

    /**
     * 登陆和注册公用方法
     */
    private static HashMap<String, String> parseLoginOrRegisterResult(XmlElement root) {
        // uid, name, email and token are required; each getChild result is used without a null
        // check. nickname, birthday and gender are added only when present. parse() keeps this
        // result out of its logs because it holds the token.
        if (root == null) {
            return null;
        }
        Utils.E("parseLoginOrRegisterResult");
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("uid", root.getChild("uid", 0).getText());
        result.put("name", root.getChild("name", 0).getText());
        result.put("email", root.getChild("email", 0).getText());
        result.put("token", root.getChild("token", 0).getText());
        XmlElement el = root.getChild("nickname", 0);
        if (null != el) {
            result.put("nickname", el.getText());
        }

        el = root.getChild("birthday", 0);
        if (null != el) {
            result.put("birthday", el.getText());
        }

        el = root.getChild("gender", 0);
        if (null != el) {
            result.put("gender", el.getText());
        }

        root.clear();
        return result;
    }

    /**
     * Returns true when a product child exists. The tree is cleared only in the false branch.
     */
    private static boolean parseMarkAsRead(XmlElement root) {
        if (root == null) {
            return false;
        }
        boolean ret = false;
        XmlElement el = root.getChild("product", 0);
        if (el != null) {
            ret = true;
        } else {
            root.clear();
        }
        return ret;
    }

    /**
     * Returns the rating element's value attribute as a String, or null when that element is
     * absent.
     */
    private static Object parseMyRating(XmlElement root) {
        if (root == null) {
            return null;
        }
        Object ret = null;
        XmlElement el = root.getChild("rating", 0);
        if (el != null) {
            ret = el.getAttribute("value");
        }
        root.clear();
        return ret;
    }

    /**
     * Builds a GroupInfo per group_list child, each with the ProductInfo list of its product
     * children. Groups without products are skipped. Installed apps are kept and marked with
     * product_download 11. Returns null when no group_list exists.
     */
    public static ArrayList<GroupInfo> parseNessesaryInstall(Context context, XmlElement root) {
        if (root == null) {
            return null;
        }
        ArrayList<GroupInfo> groupList = new ArrayList<GroupInfo>();
        List<XmlElement> eles = root.getChildren("group_list");
        if (eles == null) {
            root.clear();
            return null;
        }
        HashSet<String> mInstalledApps = Session.get(context).getInstalledApps();
        for (XmlElement ele : eles) {
            List<XmlElement> list = ele.getChildren("product");

            if (null == list)
                continue;

            GroupInfo group = new GroupInfo();
            group.setName(ele.getAttribute("group_name"));
            ArrayList<ProductInfo> productList = new ArrayList<ProductInfo>();
            for (XmlElement inner : list) {
                ProductInfo info = paraseProductInfo(inner, mInstalledApps, false);
                // With isFilter false this result is never null, so the check does not drop any
                // items.
                if (null != info)
                    productList.add(info);

            }
            group.setProductList(productList);
            groupList.add(group);
        }
        root.clear();
        return groupList;
    }

    /**
     * 分析开屏图的更新信息
     */
    private static SplashInfo parseNewSplash(XmlElement root) {
        // With a non-null root this always returns a SplashInfo. url and timestamp keep their
        // defaults when the matching child is missing.
        if (root == null) {
            return null;
        }
        SplashInfo ret = null;
        XmlElement el = root.getChild("url", 0);
        ret = new SplashInfo();
        if (el != null) {
            ret.url = el.getText();
        }
        el = root.getChild("time", 0);
        if (el != null) {
            ret.timestamp = Utils.getLong(el.getText());
        }
        root.clear();
        return ret;
    }

    /**
     * Stores each product child as a map through DBUtils.insertPushItems and returns true. With no
     * product children it returns true without touching the database. Only a null root gives
     * false.
     */
    private static boolean parseNotificationRecommend(Context context, XmlElement root) {
        if (root == null) {
            return false;
        }
        List<XmlElement> list = root.getChildren("product");
        if (null == list) {
            root.clear();
            return true;
        }
        ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
        for (XmlElement el : list) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("id", el.getAttribute("id"));
            item.put("title", el.getAttribute("title"));
            item.put("description", el.getAttribute("description"));
            item.put("update_time", el.getAttribute("update_time"));
            item.put("nid", el.getAttribute("nid"));
            item.put("rule", el.getAttribute("rule"));
            item.put("url", el.getAttribute("url"));
            temp.add(item);
        }

        DBUtils.insertPushItems(context, temp);
        root.clear();
        return true;
    }

    /**
     * Returns hint and code strings. The hint falls back to the localized R.string.alert_post_ok
     * when the element is missing or empty. code is "" when missing or when its text is null.
     */
    private static HashMap<String, String> parsePostComment(Context context, XmlElement root) {
        if (root == null) {
            return null;
        }
        HashMap<String, String> ret = new HashMap<String, String>();
        String hint = "";
        String code = "";
        XmlElement hintEl = root.getChild("hint", 0);
        XmlElement codeEl = root.getChild("code", 0);
        if (hintEl == null) {
            hint = context.getString(R.string.alert_post_ok);
        } else {
            hint = hintEl.getText();
            if (TextUtils.isEmpty(hint)) {
                hint = context.getString(R.string.alert_post_ok);
            }
        }
        if (codeEl != null) {
            code = codeEl.getText();
            if (code == null) {
                code = "";
            }
        }

        ret.put("hint", hint);
        ret.put("code", code);
        return ret;
    }

    /**
     * The response body is ignored; the feedback action always reports success.
     */
    public static boolean parsePostFeedback(Context context, String response) {
        return true;
    }

    /**
     * Fills a ProductDetail from the product element for actions 11 and 23, or returns null when
     * that element is absent. The rating is divided by 10, as in paraseProductInfo. li_bao, when
     * non-empty, is parsed as gift JSON. Flag children 1 to 4 set the isLocal, isClean, isFirst
     * and isStar booleans.
     */
    private static Object parseProductDetail(XmlElement root) {
        if (root == null) {
            return null;
        }
        Utils.D("ApiResponseFactory:   parseProductDetail:" + root.toString());
        ProductDetail ret = null;
        XmlElement el = root.getChild("product", 0);
        if (el != null) {
            ret = new ProductDetail();

            ret.setPid(el.getAttribute("p_id"));
            ret.setProductType(el.getAttribute("product_type"));
            ret.setName(el.getAttribute("name"));
            ret.setPrice(Utils.getInt(el.getAttribute("price")));
            ret.setPayCategory(Utils.getInt(el.getAttribute("pay_category")));
            ret.setRating(Utils.getInt(el.getAttribute("rating")) / 10.0f);
            ret.setIconUrl(el.getAttribute("icon_url"));
            ret.setShotDes(el.getAttribute("short_description"));
            ret.setAppSize(Utils.getInt(el.getAttribute("app_size")));
            ret.setSubCategory(el.getAttribute("sub_category"));
            ret.setSourceType(el.getAttribute("source_type"));
            ret.setPackageName(el.getAttribute("packagename"));
            ret.setVersionName(el.getAttribute("version_name"));
            ret.setVersionCode(Utils.getInt(el.getAttribute("version_code")));
            ret.setCommentsCount(Utils.getInt(el.getAttribute("comments_count")));
            ret.setRatingCount(Utils.getInt(el.getAttribute("ratings_count")));
            ret.setDownloadCount(Utils.getInt(el.getAttribute("download_count")));
            ret.setLongDescription(el.getAttribute("long_description"));
            ret.setAuthorName(el.getAttribute("author_name"));
            ret.setPublishTime(Utils.getInt(el.getAttribute("publish_time")));
            // Both screenshot arrays hold the same five attributes in order, so the ldpi array
            // matches the normal one.
            ret.setScreenshot(new String[] {
                    el.getAttribute("screenshot_1"),
                    el.getAttribute("screenshot_2"),
                    el.getAttribute("screenshot_3"),
                    el.getAttribute("screenshot_4"),
                    el.getAttribute("screenshot_5")
            });
            ret.setScreenshotLdpi(new String[] {
                    el.getAttribute("screenshot_1"),
                    el.getAttribute("screenshot_2"),
                    el.getAttribute("screenshot_3"),
                    el.getAttribute("screenshot_4"),
                    el.getAttribute("screenshot_5")
            });
            ret.setUpReason(el.getAttribute("up_reason"));
            ret.setUpTime(Utils.getLong(el.getAttribute("up_time")));
            ret.setPermission(el.getAttribute("uses_permission"));
            ret.setRsaMd5(el.getAttribute("rsa_md5"));
            ret.setUpdateTime(Utils.getLong(el.getAttribute("update_time")));
            ret.setMiniflag(Utils.getInt(el.getAttribute("mini_flag")));

            // li_bao holds a JSON array of gift objects, handed to parseProductGift, which sets
            // the gifts on ret directly.
            String flag = el.getAttribute("li_bao");
            if (!TextUtils.isEmpty(flag)) {
                parseProductGift(flag, ret);
            }

            List<XmlElement> flags = el.getChildren("flag");
            if (null != flags) {
                for (XmlElement e : flags) {
                    String f = e.getText();
                    if ("1".equals(f)) { // 本地热门
                        ret.isLocal = true;
                    }

                    else if ("2".equals(f)) { // 干净轻巧
                        ret.isClean = true;
                    }

                    else if ("3".equals(f)) {// 独家首发
                        ret.isFirst = true;
                    }

                    else if ("4".equals(f)) {
                        ret.isStar = true;
                    }
                }
            }
        }
        Utils.D("ApiResponseFactory:   parseProductDetail:   result" + ret);
        root.clear();
        return ret;
    }

    /**
     * Every gift object must have all ten keys, with start_time and end_time as ints. The first
     * missing key or bad value ends parsing, and the catch leaves the detail with no gifts at all,
     * even those already read. An empty array also sets nothing.
     */
    private static void parseProductGift(String str, ProductDetail productDetail) {
        try {
            Utils.D(tag + "  parseProductGift:  str:" + str);
            JSONArray all_json_array = new JSONArray(str);
            List<GiftInfo> list = new ArrayList<GiftInfo>();
            for(int j = 0;j<all_json_array.length();j++){
                JSONObject j_rootArray = all_json_array.getJSONObject(j);
                String id = j_rootArray.getString("id");
                String pic = j_rootArray.getString("pic");
                String goods_name = j_rootArray.getString("goods_name");
                int start_time = j_rootArray.getInt("start_time");
                int end_time = j_rootArray.getInt("end_time");
                String desc = j_rootArray.getString("desc");
                String name = j_rootArray.getString("name");
                String p_appname = j_rootArray.getString("p_appname");
                String p_iconurl = j_rootArray.getString("p_iconurl");
                String p_packagename = j_rootArray.getString("p_packagename");

                GiftInfo info = new GiftInfo();
                info.setId(id);
                info.setPic(pic);
                info.setGoods_name(goods_name);
                info.setStart_time(start_time);
                info.setEnd_time(end_time);
                info.setDesc(desc);
                info.setName(name);
                info.setApkName(p_appname);
                info.setIconUrl(p_iconurl);
                info.setPackageName(p_packagename);
                list.add(info);
            }
            if(all_json_array.length()>0){
                productDetail.setGiftInfos(list);
            }
        }catch (JSONException e){
            Utils.D(tag+" parseProductGift JSONException:  e:"+e);
        }
    }

    /**
     * 分析出应用列表
     */
    public static HashMap<String, Object> parseProductList(Context context, XmlElement root,
                                                           boolean skipInstalled) {

        // Returns a map with total_size, end_position and a product_list of ProductInfo. Returns
        // null when the products element or its product children are missing. With skipInstalled
        // true, installed apps are dropped and at most 100 items are kept. For example, 150
        // products whose first 30 are installed scan 130 entries and keep 100.
        if (root == null) {
            return null;
        }
        Utils.E("parseProductList:" + root.toString());
        HashMap<String, Object> ret = new HashMap<String, Object>();
        XmlElement el = root.getChild("products", 0);
        if (el != null) {
            HashSet<String> mInstalledApps = Session.get(context).getInstalledApps();
            ret.put("total_size", Utils.getInt(el.getAttribute("total_size")));
            ret.put("end_position", Utils.getInt(el.getAttribute("end_position")));
            List<XmlElement> list = el.getChildren("product");
            if (list == null) {
                root.clear();
                return null;
            }
            ArrayList<ProductInfo> product_list = new ArrayList<ProductInfo>();
            int addListCount = 0;
            for (XmlElement xml : list) {
                // The cap is checked before parsing, and only kept items count toward it. Skipped
                // installed apps never stop the loop early.
                if (skipInstalled && addListCount >= 100) {
                    // 推荐限定只返回前100条
                    break;
                }
                ProductInfo info = paraseProductInfo(xml, mInstalledApps, skipInstalled);
                if (info != null) {
                    product_list.add(info);
                    addListCount++;
                }
            }
            ret.put("product_list", product_list);
        } else {
            ret = null;
        }
        root.clear();
        return ret;
    }

    /**
     * Returns the status attribute of pay_result as an int. A null root or a missing element gives
     * 0.
     */
    private static int parseQueryChargeResultByOderID(XmlElement root) {
        if (root == null) {
            return 0;
        }
        int ret = 0;
        XmlElement el = root.getChild("pay_result", 0);
        if (el != null) {
            ret = Utils.getInt(el.getAttribute("status"));
        }
        root.clear();
        return ret;
    }

    /**
     * Builds RecommendInfo groups from recommend_list. Returns null when that element or its
     * recommend children are missing. A recommend with no content children is left out of the
     * result entirely. Content of type "1" goes to setBannerContent; every other content goes into
     * the normal list.
     */
    public static HashMap<String, Object> parseRecommendList(Context context, XmlElement root) {
        if (root == null) {
            return null;
        }
        HashMap<String, Object> ret = new HashMap<String, Object>();

        Utils.D("parseRecommendList:" + root.toString());

        HashSet<String> mInstalledApps = Session.get(context).getInstalledApps();

        XmlElement el = root.getChild("recommend_list", 0);
        if (el != null) {
            ret.put("total_size", Utils.getInt(el.getAttribute("total_size")));
            ret.put("end_position", Utils.getInt(el.getAttribute("end_position")));

            List<XmlElement> list = el.getChildren("recommend");
            if (list == null) {
                root.clear();
                return null;
            }
            ArrayList<RecommendInfo> retList = new ArrayList<RecommendInfo>();

            for (XmlElement xml : list) {
                RecommendInfo ri = new RecommendInfo();
                ri.setId(Utils.getInt(xml.getAttribute("id")));
                ri.setTitle(xml.getAttribute("title"));

                List<XmlElement> underList = xml.getChildren("content");

                if (null == underList)
                    continue;
                ArrayList<ContentInfo> contentInfo = new ArrayList<ContentInfo>();
                for (XmlElement e : underList) {
                    ContentInfo content = new ContentInfo();
                    content.setId(Utils.getInt(e.getAttribute("id")));
                    content.setAppid(e.getAttribute("app_id"));
                    content.setDescription(e.getAttribute("description"));
                    content.setLogo(e.getAttribute("logo"));
                    content.setName(e.getAttribute("app_name"));
                    XmlElement productXML = e.getChild("product", 0);
                    String type = e.getAttribute("type");
                    // Non-banner content without a product element is dropped. Banner content is
                    // kept even without one, and then has a null productinfo.
                    if (productXML == null && !"1".equals(type)) {
                        // a normal content shows its product's icon, size and rating
                        continue;
                    }
                    // Products here keep installed apps, so paraseProductInfo never returns null
                    // for an existing element.
                    content.setProductinfo(productXML == null ? null
                            : paraseProductInfo(productXML, mInstalledApps, false));

                    if ("1".equals(type)) {

                        ri.setBannerContent(content);
                    } else {
                        contentInfo.add(content);
                    }

                }
                ri.setNormalContentinfos(contentInfo);
                retList.add(ri);
            }
            ret.put("recommend_list", retList);
            root.clear();
        } else {
            return null;
        }
        return ret;
    }

    /**
     * Returns a map that may hold "product" (one ProductInfo) and "hotWords" (a list from
     * parseSearchRecommend). Either key is left out when its element is missing. When
     * skipInstalled is true and the app is installed, "product" maps to null.
     */
    private static HashMap<String, Object> parseSearchAboutText(Context context, XmlElement root,
                                                                boolean skipInstalled) {
        if (root == null) {
            return null;
        }
        HashMap<String, Object> ret = new HashMap<String, Object>();
        HashSet<String> mInstalledApps = Session.get(context).getInstalledApps();

        Utils.E("parseSearchAboutText:  xmlDocument:" + root.toString());
        XmlElement el = root.getChild("product", 0);
        if (el != null) {
            ret.put("product", paraseProductInfo(el, mInstalledApps, skipInstalled));
        }
        XmlElement el1 = root.getChild("hotWords", 0);
        if (el1 != null) {
            String hotWords = el1.getText();
            if (!TextUtils.isEmpty(hotWords)) {
                // The hotWords element's text is itself JSON, parsed with the same routine as
                // action 33.
                ret.put("hotWords", parseSearchRecommend(hotWords));
            }
        }
        Utils.E("parseSearchAboutText:  result:" + ret.toString());
        return ret;
    }

    /**
     * Same lookup as parseEBookEnable, for the key MCO_SEARCH_RADAR. It returns "" when the root
     * is null or no key matches.
     */
    private static String parseSearchAnnexEnble(XmlElement root) {
        if (root == null) {
            return "";
        }

        Utils.E("parseSearchAnnexEnble:" + root.toString());

        List<XmlElement> list = root.getChildren("entity");

        String result = null;

        for (XmlElement el : list) {

            String key = el.getAttribute("key");

            if ("MCO_SEARCH_RADAR" .equals(key)) {
                result = el.getAttribute("value");
                break;
            }

        }
        Utils.E("parseSearchAnnexEnble: result" + result);
        return result == null ? "" : result;
    }

    /**
     * Gives every child of keys, whatever its tag, a map with a 1-based rank in document order and
     * its text attribute; three children get ranks 1, 2 and 3. The list is empty, not null, when
     * the root or keys element is missing.
     */
    private static ArrayList<HashMap<String, Object>> parseSearchKeywords(Context context,
                                                                          XmlElement root) {
        ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();
        if (root == null) {
            return ret;
        }
        XmlElement el = root.getChild("keys", 0);
        if (el != null) {
            int size = Utils.getInt(el.getAttribute("size"));
            List<XmlElement> list = el.getAllChildren();
            int i = 1;
            for (XmlElement xml : list) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("rank", i);
                item.put("text", xml.getAttribute("text"));
                ret.add(item);
                i++;
            }
            root.clear();
        }
        return ret;
    }

    /**
     * Builds product maps for search results. In collection mode, is_star is stored as false and
     * installed apps are kept only when their is_star attribute is "1". Outside collection mode,
     * every installed app is kept with product_download 11. Returns null when products or its
     * product children are missing.
     */
    private static HashMap<String, Object> parseSearchProductList(Context context, XmlElement root,
                                                                  boolean collection) {
        if (root == null) {
            return null;
        }
        HashMap<String, Object> ret = null;
        XmlElement el = root.getChild("products", 0);
        if (el != null) {
            HashSet<String> mInstalledApps = Session.get(context).getInstalledApps();
            List<XmlElement> list = el.getChildren("product");
            if (list == null) {
                root.clear();
                return ret;
            }
            ret = new HashMap<String, Object>();
            ret.put("total_size", Utils.getInt(el.getAttribute("total_size")));
            ret.put("end_position", Utils.getInt(el.getAttribute("end_position")));
            ArrayList<HashMap<String, Object>> product_list = new ArrayList<HashMap<String, Object>>();
            for (XmlElement xml : list) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("p_id", xml.getAttribute("p_id"));
                String packagename = xml.getAttribute("packagename");
                item.put("packagename", packagename);
                String version_name = xml.getAttribute("version_name");
                int version_code = Utils.getInt(xml.getAttribute("version_code"));
                item.put("version_name", version_name);
                item.put("version_code", version_code);
                item.put("rsa_md5", xml.getAttribute("rsa_md5"));
                int price = Utils.getInt(xml.getAttribute("price"));
                String priceInfo = null;
                // Only a price of 0 gets text; every other price stores null under "price".
                if (price == 0) {
                    priceInfo = context.getString(R.string.free);
                }
                item.put("price", priceInfo);
                String is_star_txt = xml.getAttribute("is_star");
                boolean is_star = false;
                if ("1".equals(is_star_txt)) {
                    is_star = true;
                }
                if (collection) {
                    item.put("is_star", false);
                } else {
                    item.put("is_star", is_star);
                }
                if (mInstalledApps.contains(packagename)) {
                    // For an installed app: not collection keeps it; collection with is_star "1"
                    // keeps it; collection with any other is_star skips it before it reaches the
                    // list.
                    if (!collection || is_star) {
                        item.put("product_download", 11);
                    } else {
                        continue;
                    }
                } else {
                    item.put("product_download", 0);
                }

                item.put("name", xml.getAttribute("name"));
                item.put("author_name", xml.getAttribute("author_name"));

                item.put("sub_category",
                        xml.getAttribute("product_type") + " > " + xml.getAttribute("sub_category"));
                item.put("pay_category", Utils.getInt(xml.getAttribute("pay_category")));
                item.put("rating", Utils.getInt(xml.getAttribute("rating")) / 10.0f);
                item.put("app_size", StringUtils.formatSize(xml.getAttribute("app_size")));
                item.put("icon_url", xml.getAttribute("icon_url"));
                item.put("short_description", xml.getAttribute("short_description"));
                int download_count = Utils
                        .getInt(xml.getAttribute("download_count"));

                if (download_count > 10000) {

                }

                String dc = "修改了的";

                item.put("download_count", dc);
                item.put("source_type", xml.getAttribute("source_type"));

                List<XmlElement> flags = xml.getChildren("flag");
                if (null != flags) {
                    // Same ranking as parseCampaignAppList: flag 3 outranks 4, 4 outranks 1, and 1
                    // outranks 2.
                    int level = 0;
                    for (XmlElement e : flags) {
                        String flag = e.getText();
                        if ("1".equals(flag)) { // 本地热门
                            item.put("label_local", true);
                            if (level < 2) {
                                level = 2;
                            }
                        } else if ("2".equals(flag)) { // 干净轻巧
                            item.put("label_clean", true);
                            if (level < 1) {
                                level = 1;
                            }
                        } else if ("3".equals(flag)) {// 独家首发
                            item.put("label_first", true);
                            if (level < 4) {
                                level = 4;
                            }
                        } else if ("4".equals(flag)) {
                            item.put("label_star", true);
                            if (level < 3) {
                                level = 3;
                            }
                        }
                    }
                    item.put("corner.product.key", new CornerMark(level));
                }
                product_list.add(item);
            }
            ret.put("product_list", product_list);
        }
        root.clear();
        return ret;
    }

    /**
     * Reads a JSON array of objects and returns each object's hotWords string in order. Empty
     * input gives null. Any JSON error also gives null, because the list is assigned only after
     * the whole loop succeeds, so partial results are dropped.
     */
    private static ArrayList<String> parseSearchRecommend(String json) {
        ArrayList<String> recommends = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                int length = array.length();
                ArrayList<String> ret = new ArrayList<String>();
                for (int i = 0; i < length; i++) {
                    JSONObject object = array.getJSONObject(i);
                    ret.add(object.getString("hotWords"));
                }

                recommends = ret;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return recommends;
    }

    /**
     * Finds the COM_GFAN_FILESHARING entity and parses its value as JSON with md5 and url keys,
     * returning both in a map. A missing key or invalid JSON returns null.
     */
    private static HashMap<String, String> parseShareApp(XmlElement root) {

        if (root == null) {
            return null;
        }

        HashMap<String, String> hashMap = new HashMap<String, String>();

        Utils.E("parseShareApp:" + root.toString());

        List<XmlElement> list = root.getChildren("entity");

        String result = null;

        for (XmlElement el : list) {

            String key = el.getAttribute("key");

            if ("COM_GFAN_FILESHARING" .equals(key)) {
                result = el.getAttribute("value");
                break;
            }

        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            String md5 = jsonObject.getString("md5");
            String url = jsonObject.getString("url");
            hashMap.put("md5", md5);
            hashMap.put("url", url);
            Utils.E("parseShareApp: hashMap" + hashMap);
            return hashMap;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns the value of the "store" entity. A missing entry or the literal text "null" becomes
     * "", so callers only need to test for empty.
     */
    private static String parseStoreApp(XmlElement root) {
        if (root == null) {
            return "";
        }

        Utils.E("parseStoreApp:" + root.toString());

        List<XmlElement> list = root.getChildren("entity");

        String result = null;

        for (XmlElement el : list) {

            String key = el.getAttribute("key");

            if ("store" .equals(key)) {
                result = el.getAttribute("value");
                break;
            }

        }
        if (result == null || result.equals("null")) {
            result = "";
        }
        return result;
    }

    /**
     * True when the result field equals "success" in any letter case, so "SUCCESS" also counts. A
     * missing field throws JSONException to parse().
     */
    private static boolean parseSubmitLog(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        String result = jsonObject.getString("result");
        return "success".equalsIgnoreCase(result);
    }

    /**
     * All five children are required. update_level and version_code must be integer text, because
     * Integer.valueOf throws NumberFormatException otherwise. parse() catches that as an unknown
     * exception and returns null.
     */
    private static Object parseSyncApps(XmlElement root) {
        if (root == null) {
            return null;
        }
        UpdateInfo ret = null;

        ret = new UpdateInfo();
        ret.setUpdageLevel(Integer.valueOf(root.getChild("update_level", 0).getText()));
        ret.setVersionCode(Integer.valueOf(root.getChild("version_code", 0).getText()));
        ret.setVersionName(root.getChild("version_name", 0).getText());
        ret.setDescription(root.getChild("description", 0).getText());
        ret.setApkUrl(root.getChild("apk_url", 0).getText());
        root.clear();

        return ret;
    }

    /**
     * Inserts a BuyLog for each product child through DBUtils.insertBuyLog. Returns true once the
     * loop finishes, and false when the root, products element or product children are missing.
     */
    private static boolean parseSyncBuyLog(Context context, XmlElement root) {
        if (root == null) {
            return false;
        }
        boolean ret = false;
        XmlElement el = root.getChild("products", 0);
        if (el == null) {

            root.clear();
        } else {

            List<XmlElement> list = el.getChildren("product");
            if (list == null) {
                root.clear();
            } else {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    // Each pass fetches the products element again and takes the i-th product
                    // child, so the index lines up with the size counted above.
                    el = root.getChild("products", 0);
                    el = el.getChild("product", i);
                    BuyLog log = new BuyLog();
                    log.pId = el.getAttribute("p_id");
                    log.packageName = el.getAttribute("package_name");
                    DBUtils.insertBuyLog(context, log);
                }
                root.clear();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 解析填写信息接口
     */
    private static CardsVerifications parseSyncCardinfo(Context context, XmlElement root) {
        // Builds card rules under the root's remote_version. Each card child gives its name,
        // payment type, account and password lengths, and credit text.
        if (root == null) {
            return null;
        }

        CardsVerifications ret = new CardsVerifications();
        ret.version = Utils.getInt(root.getAttribute("remote_version"));

        List<XmlElement> list = root.getChildren("card");
        for (XmlElement el : list) {
            CardsVerification item = new CardsVerification();
            item.name = el.getAttribute("name");
            item.pay_type = el.getAttribute("pay_type");
            item.accountNum = Utils.getInt(el.getAttribute("account_len"));
            item.passwordNum = Utils.getInt(el.getAttribute("password_len"));
            item.credit = el.getAttribute("credit");
            ret.cards.add(item);
        }
        root.clear();
        return ret;
    }

    /**
     * Collects tag lists from three sections: characteristic into c_list, safe into s_list, relate
     * into r_list. A section that is present adds its list even when it has no tags. The result is
     * null only when none of the three sections exist.
     */
    public static HashMap<String, ArrayList<TagsInfo>> parseTagsInDetail(Context context,
                                                                         XmlElement root) {
        if (root == null) {
            return null;
        }

        HashMap<String, ArrayList<TagsInfo>> retMap = new HashMap<String, ArrayList<TagsInfo>>();
        Utils.E("parseTagsInDetail:" + root.toString());
        XmlElement c_el = root.getChild("characteristic", 0);
        XmlElement s_el = root.getChild("safe", 0);
        XmlElement r_el = root.getChild("relate", 0);

        if (c_el != null) {
            ArrayList<TagsInfo> list = new ArrayList<TagsInfo>();
            List<XmlElement> el = c_el.getChildren("tag");
            if (el != null) {
                for (XmlElement e : el) {
                    TagsInfo tags = new TagsInfo();
                    tags.setTagName(e.getAttribute("tag_name"));
                    // Characteristic tags read their status from the attribute named KEY_STATUS,
                    // while safe tags read it from the attribute named status.
                    tags.setStatus(Utils.getInt(e.getAttribute("KEY_STATUS")));
                    list.add(tags);
                }
            }
            retMap.put("c_list", list);
        }

        if (s_el != null) {
            ArrayList<TagsInfo> list = new ArrayList<TagsInfo>();
            List<XmlElement> el = s_el.getChildren("tag");
            if (el != null) {
                for (XmlElement e : el) {
                    TagsInfo tags = new TagsInfo();
                    tags.setTagId(e.getAttribute("tag_id"));
                    tags.setTagName(e.getAttribute("tag_name"));
                    tags.setStatus(Utils.getInt(e.getAttribute("status")));
                    list.add(tags);
                }
            }
            retMap.put("s_list", list);
        }

        if (r_el != null) {
            ArrayList<TagsInfo> list = new ArrayList<TagsInfo>();
            List<XmlElement> el = r_el.getChildren("tag");
            if (el != null) {
                for (XmlElement e : el) {
                    TagsInfo tags = new TagsInfo();
                    tags.setTagId(e.getAttribute("tag_id"));
                    tags.setTagName(e.getAttribute("tag_name"));
                    // Related tags keep app_count as the raw attribute string.
                    tags.setAppCount(e.getAttribute("app_count"));
                    list.add(tags);
                }
            }
            retMap.put("r_list", list);
        }

        root.clear();
        // Returns null rather than an empty map, so a reply with only a relate section still
        // returns a one-entry map.
        return retMap.size() > 0 ? retMap : null;
    }

    /**
     * 分析专题列表的数据
     */
    public static HashMap<String, Object> parseTopicList(Context context, XmlElement root) {

        // Never returns null. A null root, a missing topic_list or no topic children each give a
        // map, with paging totals present only when topic_list exists.
        HashMap<String, Object> ret = new HashMap<String, Object>();
        if (root == null) {
            return ret;
        }
        XmlElement el = root.getChild("topic_list", 0);
        if (el != null) {
            ret.put("total_size", Utils.getInt(el.getAttribute("total_size")));
            ret.put("end_position", Utils.getInt(el.getAttribute("end_position")));
            List<XmlElement> list = el.getChildren("topic");
            if (list == null) {
                root.clear();
                return ret;
            }
            ArrayList<TopicInfo> product_list = new ArrayList<TopicInfo>();
            for (XmlElement xml : list) {
                TopicInfo topic = new TopicInfo();
                topic.setId(xml.getAttribute("id"));
                topic.setLogo(xml.getAttribute("logo"));
                topic.setTitle(xml.getAttribute("title"));
                topic.setDescription(xml.getAttribute("description"));
                topic.setApp_count(Utils.getInt(xml.getAttribute("app_count")));
                topic.setBrowse_count(Utils.getLong(xml.getAttribute("browse_count")));
                topic.setHot(Utils.getLong(xml.getAttribute("hot")));
                product_list.add(topic);
            }
            ret.put("topic_list", product_list);
        }
        root.clear();
        return ret;
    }

    /**
     * Builds an UpgradeInfo for each server product, keyed by package name. System apps whose
     * signing certificate MD5 differs from rsa_md5 are dropped, because they cannot be upgraded.
     * The rest go to DBUtils.addUpdateProduct, and its result is returned as text. The result is
     * "" when the root, products or product children are missing.
     */
    @SuppressWarnings("unchecked")
    private static String parseUpgrade(Context context, XmlElement root) {
        Session session = Session.get(context);
        List<PackageInfo> pis = session.getInstalledAppsInfo();
        List<PackageInfo> packageInfos;
        if (pis != null) {
            // The session list is copied, so the signature loop below iterates this method's own
            // list.
            packageInfos = new ArrayList<PackageInfo>(pis);
        } else {
            packageInfos = null;
        }

        if (root == null) {
            return "";
        }
        String ret = "";

        Utils.E("parseUpgrade:  xmlDocument:" + root.toString());
        XmlElement el = root.getChild("products", 0);
        if (el != null) {
            List<XmlElement> list = el.getChildren("product");
            if (list == null) {
                root.clear();
                return ret;
            }
            HashMap<String, UpgradeInfo> updateInfo = new HashMap<String, UpgradeInfo>();
            for (XmlElement xml : list) {
                boolean needUpdate = true;
                UpgradeInfo info = new UpgradeInfo();
                info.pid = xml.getAttribute("p_id");
                info.pkgName = xml.getAttribute("packagename");
                info.versionName = xml.getAttribute("version_name");
                info.versionCode = Utils.getInt(xml.getAttribute("version_code"));
                info.signature = xml.getAttribute("rsa_md5");
                info.sourceType = xml.getAttribute("source_type");
                info.update = 0;
                info.name = xml.getAttribute("name");
                info.size = StringUtils.formatSize(xml.getAttribute("app_size"));
                info.update_desc = xml.getAttribute("update_desc");
                try {
                    if (packageInfos != null) {
                        for (PackageInfo pi : packageInfos) {
                            // Only an installed system app with the same package name can veto the
                            // update; user apps and unmatched packages keep needUpdate true.
                            if (info.pkgName.equals(pi.applicationInfo.packageName)
                                    && Utils.isSystemApp(pi)) {
                                // The first signing certificate is hashed with MD5 and written as
                                // hex, then compared with rsa_md5 ignoring case.
                                String sig = StringUtils.toHexString(
                                        Utils.getMd5(pi.signatures[0].toByteArray()), false);
                                // 签名不同的系统应用无法升级
                                if (!sig.equalsIgnoreCase(info.signature)) {
                                    needUpdate = false;
                                    break;
                                }
                            }
                        }
                    }

                } catch (Throwable e) {

                }
                // Any Throwable in the signature check is swallowed. needUpdate then keeps the
                // value it had, which is true unless a mismatch was already found.
                if (needUpdate) {
                    // HashMap keys are package names, so a later product with the same package
                    // replaces an earlier one.
                    updateInfo.put(info.pkgName, info);
                }
            }
            // String concatenation turns whatever addUpdateProduct returns into the text result of
            // action 14.
            ret = "" + DBUtils.addUpdateProduct(context, updateInfo);
        }
        root.clear();
        return ret;
    }

    /**
     * True only when the JSON resultCode is exactly 1. Empty input, invalid JSON or a missing
     * resultCode all give false.
     */
    private static boolean parseVerifyToken(String response) {
        boolean result = false;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject object = new JSONObject(response);
                result = object.getInt("resultCode") == 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
