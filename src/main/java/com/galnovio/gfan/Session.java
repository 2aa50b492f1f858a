/*
 * Keeps one shared, process-wide object that holds the app's settings, account fields, device
 * details and the live lists of downloads and pending upgrades. Most values are loaded once from
 * the default SharedPreferences by readSettings and written back through writePreference, which
 * picks the typed put call by key and encrypts some keys. Creating the object posts CURSOR_CREATED
 * to a main-looper Handler, which starts three async queries. Their cursors fill mUpdateApps and
 * mDownloadingList. A ContentObserver on the download cursor then re-reads the rows on each
 * change. Every change reaches java.util.Observable observers on the main thread, with an argument
 * that tells them what changed.
 */
package com.galnovio.gfan;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.util.DBUtils;
import com.galnovio.gfan.common.util.MarketProvider;
import com.galnovio.gfan.common.util.Pair;
import com.galnovio.gfan.common.util.SecurityUtil;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.common.vo.UpgradeInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Observers receive one of these arguments: Integer 0 when the upgrade list or its count changes,
 * Integer 2 when the set of installed apps changes, the String given to notifyRootInstalled, a
 * DownloadInfo for a completed campaign download, or the whole downloading map after a refresh
 * that read at least one row.
 */
public class Session extends Observable {

    /**
     * Message codes for mHandler, all distinct from 0 to 4. CURSOR_CREATED builds the download map
     * and starts the queries. CURSOR_CHANGED re-reads the download cursor. CURSOR_UPDATE,
     * CURSOR_INSTALL_CHANGED and MG_ROOT_INSTALL only notify observers.
     */
    private static final int CURSOR_CREATED = 0;
    private static final int CURSOR_CHANGED = 1 ;
    private static final int CURSOR_UPDATE = 2 ;
    private static final int CURSOR_INSTALL_CHANGED = 3 ;
    private static final int MG_ROOT_INSTALL = 4;
    private static final String TAG = "Session";
    /**
     * Keyed by package name. addInstalledApp fills it from Utils.getAppInfo and removeInstalledApp
     * drops entries. close sets it to null, so it is only usable on an instance that has not been
     * closed.
     */
    public HashMap<String, HashMap<String, Object>> mPreloadInstalled = new HashMap<String, HashMap<String, Object>>(0);
    /**
     * density, screenWidth and screenHeight are all filled by setScreenSize, which the constructor
     * calls last.
     */
    public float density;

    public int screenWidth;

    public int screenHeight;

    private static final String P_GENDER = "pref.gender";

    private static final String P_BIRTHDAY = "pref.birthday";

    public static final String P_ADVERT_ID = "p_advert_id";

    public static final String P_ADVERT_URL = "p_advert_url";

    public static final String P_ADVERT_TITLE = "p_advert_title";

    public static final String P_ADVERT_LOGO = "p_advert_logo";

    public static final String P_ADVERT_TIME = "p_advert_time";

    public static final String P_FORUM_DOWNLOAD_IDS = "p_forum_download_ids";

    public static final String P_CURRENT_VERSION = "pref.current.version";

    public static final String P_CARD_VERSION = "pref.card.version";

    public static final String P_RECOMMEND_APP_NOTIFICATION = "pref.recommend.app";

    public static final String P_RECOMMEND_APP_NOTIFICATION_CHECK_TIME = "pref.recommend.time";

    public static final String P_PUSH_MESSAGE_TIMESTAMP = "pref.push.message.timestamp";

    public static final String P_LASTLOGIN = "pref.login.lastlogin.time";

    public static final String P_THEME = "pref.theme";

    public static final String P_SEARCH_HIS = "p.search.app_his";

    public static final String P_MARKET_USERNAME = "pref.market.username";

    public static final String P_MARKET_PASSWORD = "pref.market.password";

    public static final String P_ISLOGIN = "pref.isLogin";

    public static final String P_UID = "pref.uid";

    public static final String P_UEMAIL = "pref.uemail";

    public static final String P_UTOKEN = "pref.user.utoken";

    public static final String P_ALERT_2G3G = "down_app_alert_2g3g";

    public static final String P_CLIENT_UUID = "pref.client.uuid";
    public static final String P_NOT_DOWNLOAD_IMAGE = "not_download_image";
    public static final String P_CLIENT_UUID_ERC = "pref.client.uuid.erc";

    public static final String P_PRODUCT_UPDATE_CHECK_TIMESTAMP = "pref.product.update.timestamp";

    public static final String P_ISFIRST_LOGIN = "pref.is.first.login";

    public static final String P_ISFIRST_CARDBOX = "pref.is.first.cardbox";

    public static final String P_ISFIRST_SPEED = "pref.is.first.speed";

    public static final String P_ALERT_INTSALL = "down_app_alert_install";

    public static final String P_AUTO_DELETE = "delete_after_installation";

    public static final String P_AUTO_INTSALL = "down_app_auto_install";

    public static final String P_AUTO_UPDATE = "down_app_auto_update";

    public static final String P_ANNEX_SEARCH_REMIND_ENBLE = "pref.annex.search.remind";
    public static final String P_IS_FIRST = "pref.is.first.rebate";

    public static final String P_UPDATE_APP_NOTIFICATION = "update_app_notification";

    public static final String P_LPNS_IS_BINDED = "pref.lpns.is.binded";

    public static final String P_LPNS_BINDED_DEVID = "pref.lpns.binded.devid";

    public static final String P_ISSECOND_LOGIN = "pref.is.second.login";
    public static final String P_ISSHOWTIP_ATSECOND = "pref.isshowtip.atsecond";
    public static final String P_DEFAULT_CHARGE_TYPE = "pref.charge.defaultChargeType";

    public static final String P_UPGRADE_NUM = "pref.upgrade.num";

    public static final String P_IS_FIRST_FREE_INSTALL = "p.is.first.free.install";

    public static final String P_IS_FIRST_GOWHITE_LIST = "p.is.frst.go.white.list";

    public static final String P_IS_UPDATE_RUNNING_TASK = "p.is.update.running.task";
    public static final String P_UPDATE_ID = "pref.update.id";
    public static final String P_STORE_APP_LIST = "pref.store.app";
    public static final String P_KUAIYA_MD5 = "pref.is.kuaiya.md5";
    public static final String P_CURPACKAGENAME = "p.curpackagename";
    // 开屏广告
    public static final String P_SPLASH_ID = "pref.splash.id";
    public static final String P_SPLASH_TIME = "pref.splash.time";
    public boolean mIsDownloadOta;

    public boolean mIsInApp;

    public boolean mIsInAppForSplash;

    /**
     * Set by get and cleared by close, so the next get after close builds a fresh Session and
     * re-reads every preference.
     */
    private static Session mInstance;
    private boolean mIsAutoDelete;
    private boolean mIsAutoInstall;
    private boolean mIsAutoUpdate;
    private boolean mIs2g3gAlert;
    private int mTheme;
    private static final String P_NICK_NAME = "pref.nickname";
    private String lmcid;
    public boolean mIsKeyboardAvailable;

    /**
     * Static, yet reassigned by every constructor run. Each instance therefore writes through the
     * same default preferences file.
     */
    private static SharedPreferences mPreference;
    /**
     * Static, so pending entries outlive a single instance until close clears them. addDownload
     * adds any object to it, but removeStarted only removes String entries.
     */
    private static HashSet<Object> mPendingDownloadList = new HashSet<Object>();
    /**
     * Looked up once when the class loads. It is null when SharedPreferences.Editor has no apply
     * method, and apply() then falls back to commit.
     */
    private static final Method sApplyMethod = findApplyMethod();
    private Context mContext;
    /**
     * Field initializers run before this body, so mCursorObserver is built while mHandler is still
     * null. Its onChange still posts through mHandler, which exists by the time any change
     * arrives.
     */
    private Session(Context context) {
        // Must come before the sendEmptyMessage below: mHandler is only assigned here, and posting
        // first would use a null reference.
        initMessageHandler();
        mContext = context;
        // init preference
        mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The message is handled later on the main looper. Until then mDownloadingList stays null,
        // which addDownload checks for.
        mHandler.sendEmptyMessage(CURSOR_CREATED);
        osVersion = Build.VERSION.SDK_INT;
        buildVersion = Build.VERSION.RELEASE;
        String mModel = Build.MODEL;
        try {
            // UTF-8 is a charset every Java runtime must support, so the catch below is not
            // reached in practice. If it were, model would stay null.
            model = URLEncoder.encode(mModel, "UTF-8");
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
        }
        // getPackageName finds packageName empty at this point and so calls getApplicationInfo,
        // which loads the version, channel and device fields before readSettings runs.
        mDownloadManager = new DownloadManager(context.getContentResolver(), getPackageName());
        readSettings();
        // Runs after readSettings, so the screen fields are zero or null while the settings are
        // being read.
        setScreenSize(context);
    }

    public boolean ExistSDCard() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Writes the editor's pending changes, using asynchronous apply when it was found and
     * synchronous commit otherwise. If invoking apply throws, execution falls through to commit,
     * so the changes are still written once.
     */
    public static void apply(final SharedPreferences.Editor editor) {
        if (sApplyMethod != null) {
            try {
                sApplyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException unused) {
                // fall through
            } catch (IllegalAccessException unused) {
                // fall through
            }
        }
        editor.commit();
    }

    /**
     * Returns the public no-argument apply method of SharedPreferences.Editor. A
     * NoSuchMethodException is logged through Utils.I and the method returns null.
     */
    private static Method findApplyMethod() {
        Method method = null;
        try {
            method = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            Utils.I("NoSuchMethodException", unused);
        }
        return method;
    }

    private int osVersion;
    private String buildVersion;
    private String model;

    // alarm launch
    private boolean alarmIsLaunch;

    /**
     * Refills versionName, versionCode, the channel values from the manifest meta-data, debugType,
     * isDebug, appName, packageName, imei, sim and lmcid in one pass. Each lazy getter below calls
     * it again while its own field is empty. A NameNotFoundException is only logged, which leaves
     * the fields as they were.
     */
    private void getApplicationInfo() {

        PackageManager manager = mContext.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
            // 获取meta
            ApplicationInfo appInfo = manager.getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            cid = appInfo.metaData.get("gfan_cid").toString();
            cpid = appInfo.metaData.get("gfan_cpid").toString();
            debugType = appInfo.metaData.get("gfan_debug").toString();
            // The debug meta-data is read as text: "1" sets isDebug, "0" clears it, and any other
            // value leaves isDebug as it was before this call.
            if ("1".equals(debugType)) {
                isDebug = true;
            } else if ("0".equals(debugType)) {
                isDebug = false;
            }
            // Copies the flag and the app label into static fields of Utils, so the Utils logging
            // helpers follow this manifest entry.
            Utils.sDebug = isDebug;
            appName = String.valueOf(appInfo.loadLabel(manager));
            Utils.sLogTag = appName;
            packageName = mContext.getPackageName();
            TelephonyManager telephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId and getSimSerialNumber require the READ_PHONE_STATE permission on
            // Android. Either may return null, and the matching getters then re-run the whole
            // lookup on each call.
            imei = telephonyManager.getDeviceId();
            sim = telephonyManager.getSimSerialNumber();
            // 获取顶立CID
            lmcid = appInfo.metaData.get("lm168_cid").toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "met some error when get application info");
        }
    }

    // 当前渠道CID
    private String cid;

    /**
     * Lazy read: an empty cid triggers a full getApplicationInfo pass, which also refreshes every
     * other field that method sets.
     */
    public String getCid() {
        if (TextUtils.isEmpty(cid)) {
            getApplicationInfo();
        }
        return cid;
    }

    // 顶立CID
    public String getLmCid() {
        if (TextUtils.isEmpty(lmcid)) {
            getApplicationInfo();
        }
        return lmcid;
    }

    private String cpid;

    public String getCpid() {
        if (TextUtils.isEmpty(cpid)) {
            getApplicationInfo();
        }
        return cpid;
    }

    public boolean isDebug;

    private String debugType;

    /**
     * Not lazy. It returns whatever the last getApplicationInfo pass stored, and the constructor
     * has already run one through readSettings.
     */
    public String getDebugType() {
        return debugType;
    }

    private String versionName;

    public String getVersionName() {
        if (TextUtils.isEmpty(versionName)) {
            getApplicationInfo();
        }
        return versionName;
    }

    private int versionCode;

    public int getVersionCode() {
        // Zero or negative counts as not loaded, because an int field starts at 0 before
        // getApplicationInfo has run.
        if (versionCode <= 0) {
            getApplicationInfo();
        }
        return versionCode;
    }

    private String packageName;

    public String getPackageName() {
        if (TextUtils.isEmpty(packageName)) {
            getApplicationInfo();
        }
        return packageName;
    }

    private String appName;

    /**
     * Like getDebugType, this returns the label cached by the last getApplicationInfo pass without
     * retrying.
     */
    public String getAppName() {
        return appName;
    }

    private String imei;

    public String getIMEI() {
        if (TextUtils.isEmpty(imei)) {
            getApplicationInfo();
        }
        return imei;
    }

    private String sim;

    public String getSim() {
        if (TextUtils.isEmpty(sim)) {
            getApplicationInfo();
        }
        return sim;
    }

    /**
     * Stops watching and closes the download cursor, empties the static pending set and drops the
     * singleton. mPreloadInstalled becomes null, so this instance should not be used for install
     * tracking afterwards.
     */
    public synchronized void close() {
        if (mDownloadingCursor != null) {
            mDownloadingCursor.unregisterContentObserver(mCursorObserver);
            mDownloadingCursor.close();
        }
        if (mPendingDownloadList != null) {
            mPendingDownloadList.clear();
        }
        mPreloadInstalled = null;
        mInstance = null;
    }

    public void download(String url) {
    }

    /**
     * Returns true only when obj is new to the pending set and the downloading map exists without
     * obj as a key. Example: the map holds key "a" and nothing is pending. addDownload("a") puts
     * "a" into the pending set but returns false. A second call also returns false because "a" is
     * now pending.
     */
    public synchronized boolean addDownload(Object obj) {
        boolean addDownload = true;
        if (mPendingDownloadList.contains(obj)) {
            addDownload = false;
        } else {
            // Also checks each element with equals. This catches objects that are equal but whose
            // hashCode does not match, which contains would miss.
            for (Object o : mPendingDownloadList) {
                if (o.equals(obj)) {
                    addDownload = false;
                    break;
                }
            }
        }
        if (addDownload) {
            mPendingDownloadList.add(obj);
            // Reached only for objects newly added to the pending set. The result depends on
            // whether the downloading map already tracks obj as a key.
            if (mDownloadingList != null && !mDownloadingList.containsKey(obj)) {
                addDownload = true;
            } else {
                addDownload = false;
            }
        }
        return addDownload;
    }

    /**
     * Only String keys are removed. refreshDownloadApp passes package names here once a download
     * row for that package shows up.
     */
    public void removeStarted(Object obj) {
        if (obj != null) {
            if (obj instanceof String) {
                String mName = (String) obj;
                mPendingDownloadList.remove(mName);
            }
        }
    }

    private String uid;

    public String getUid() {
        return uid;
    }

    /**
     * writePreference encrypts the value for P_UID, and readSettings decrypts it. The same holds
     * for the user name and password setters.
     */
    public void setUid(String uid) {
        this.uid = uid;
        writePreference(new Pair<String, Object>(P_UID, uid));
    }

    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        writePreference(new Pair<String, Object>(P_MARKET_USERNAME, userName));
    }

    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        writePreference(new Pair<String, Object>(P_MARKET_PASSWORD, password));
    }

    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        writePreference(new Pair<String, Object>(P_UEMAIL, email));
    }

    private String token;

    public String getUserToken() {
        return token;
    }

    /**
     * A null token is stored as an empty string. That matches the "" default readSettings uses
     * when the key is missing.
     */
    public void setUserToken(String mToken) {
        if (mToken == null) {
            mToken = "";
        }
        this.token = mToken;
        writePreference(new Pair<String, Object>(P_UTOKEN, mToken));
    }

    private String nickName;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
        writePreference(new Pair<String, Object>(P_NICK_NAME, nickName));
    }

    private String mLastPushMessageTime;

    public String getLastPushMessageTime() {
        return mLastPushMessageTime;
    }

    public void setLastPushTime(String time) {
        this.mLastPushMessageTime = time;
        writePreference(new Pair<String, Object>(P_PUSH_MESSAGE_TIMESTAMP, time));
    }
    
    private String gender;
    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
        writePreference(new Pair<String, Object>(P_GENDER, gender));
    }
    
    private String birthday;

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
        writePreference(new Pair<String, Object>(P_BIRTHDAY, birthday));
    }

    private boolean isLogin;

    public boolean isLogin() {
        return isLogin;
    }

    /**
     * Writes only when the flag actually changes, so repeated calls with the same value do not
     * touch the preferences.
     */
    public void setLogin(boolean isLogin) {
        if (this.isLogin != isLogin) {
            this.isLogin = isLogin;
            writePreference(new Pair<String, Object>(P_ISLOGIN, isLogin));
        }
    }

    // 广告详细信息
    private String advertId;

    public String getAdvertId() {
        return advertId;
    }

    /**
     * Null becomes "" for all four advert text setters, so the string branch of writePreference
     * never stores null for them.
     */
    public void setAdvertId(String advertId) {
        if (advertId == null) {
            advertId = "";
        }
        this.advertId = advertId;
        writePreference(new Pair<String, Object>(P_ADVERT_ID, advertId));
    }

    private String advertUrl;

    public String getAdvertUrl() {
        return advertUrl;
    }

    public void setAdvertUrl(String advertUrl) {
        if (advertUrl == null) {
            advertUrl = "";
        }
        this.advertUrl = advertUrl;
        writePreference(new Pair<String, Object>(P_ADVERT_URL, advertUrl));
    }

    private long advertTime;

    public long getAdvertTime() {
        return advertTime;
    }

    public void setAdvertTime(long time) {
        advertTime = time;
        // The long is boxed to a Long, which matches the (Long) cast in the long branch of
        // writePreference for P_ADVERT_TIME.
        writePreference(new Pair<String, Object>(P_ADVERT_TIME, time));
    }

    private String advertTitle;

    public String getAdvertTitle() {
        return advertTitle;
    }

    public void setAdvertTitle(String advertTitle) {
        if (advertTitle == null) {
            advertTitle = "";
        }
        this.advertTitle = advertTitle;
        writePreference(new Pair<String, Object>(P_ADVERT_TITLE, advertTitle));
    }

    private String downloadIds;

    public String getForumDownloadId() {
        return downloadIds;
    }

    /**
     * Keeps a comma-separated list with no de-duplication. Starting from "", adding 5 gives "5",
     * and then adding 7 gives "5,7".
     */
    public void addForumDownloadId(long id) {
        String s = String.valueOf(id);
        if (TextUtils.isEmpty(downloadIds)) {
            downloadIds = s;
        } else {
            downloadIds += "," + s;
        }
        writePreference(new Pair<String, Object>(P_FORUM_DOWNLOAD_IDS, downloadIds));
    }

    public void removeForumDownloadIds() {
        downloadIds = "";
        writePreference(new Pair<String, Object>(P_FORUM_DOWNLOAD_IDS, ""));
    }

    private String advertLogo;

    public String getAdvertLogo() {
        return advertLogo;
    }

    public void setAdvertLogo(String advertLogo) {
        if (advertLogo == null) {
            advertLogo = "";
        }
        this.advertLogo = advertLogo;
        writePreference(new Pair<String, Object>(P_ADVERT_LOGO, advertLogo));
    }

    private int upgradeNumber;

    public int getUpgradeNumber() {
        return upgradeNumber;
    }

    /**
     * Skips identical values. On a change it persists the count and posts CURSOR_UPDATE, so
     * observers receive Integer 0.
     */
    public void setUpgradeNumber(int num) {
        if (upgradeNumber != num) {
            upgradeNumber = num;
            writePreference(new Pair<String, Object>(P_UPGRADE_NUM, upgradeNumber));
            mHandler.sendEmptyMessage(CURSOR_UPDATE);
        }
    }

    /**
     * Decrements without a lower bound and without notifying anyone. A count of 0 becomes -1.
     */
    public void minusUpgradeNumber() {
        upgradeNumber--;
        writePreference(new Pair<String, Object>(P_UPGRADE_NUM, upgradeNumber));
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    private String userAgent;

    /*
     * 手机型号/系统版本/应用英文名/版本名/CID/IMEI/SIM/MAC/加密的客户端ID
     */
    public String getJavaApiUserAgent() {

        // Fields joined by "/" are model, OS release, English app name, version name, channel cid,
        // IMEI, SIM serial, MAC and the encrypted client id. While userAgent is empty, the string
        // is rebuilt on every call, and getClientIdErc then writes preferences each time. Any null
        // part appears as the text "null".
        if (TextUtils.isEmpty(userAgent)) {
            StringBuilder buf = new StringBuilder();
            buf.append(getModel()).append("/").append(getBuildVersion()).append("/").append(mContext.getString(R.string.app_name_en)).append("/")
                    .append(getVersionName()).append("/").append(getCid()).append("/").append(getIMEI()).append("/").append(getSim()).append("/")
                    .append(getMac()).append("/").append(getClientIdErc());
            Utils.E("buf header==" + buf.toString());
            return buf.toString();
        }
        return userAgent;
    }

    private static final String P_WHITE_LIST = "pref.whitelist.info";
    public static final String P_PREFERENCE_APP_POSITION = "p.preference.app.position";

    private int appPosition;
    public int getAppPosition() {
        return appPosition;
    }
    /**
     * Persists only when the position changes. The int is boxed to an Integer for the putInt
     * branch of writePreference.
     */
    public void setAppPosition(int position) {
        if (appPosition != position) {
            appPosition = position;
            writePreference(new Pair<String, Object>(P_PREFERENCE_APP_POSITION, appPosition));
        }
    }
    
    /*
     * 获取用户白名单
     */
    private String whiteList ="";
    public String getWhiteList() {
        return whiteList;
    }
    /* 
     * 设置用户白名单 
     */
    public void addWhiteList(String packageName) {
        // Builds a dash-joined list with no duplicate check: "" plus "a" gives "a", then adding
        // "b" gives "a-b". It writes through the editor directly because writePreference ignores
        // P_WHITE_LIST and would drop the write.
        if (whiteList.equals("")) {
            whiteList = packageName;
        } else {
            whiteList = whiteList + "-" + packageName;
        }
        final SharedPreferences.Editor edit = mPreference.edit();
        edit.putString(P_WHITE_LIST, whiteList);
        apply(edit);
    }
    /*
     * 取走白名单 
     */
    public void removeWhiteList(String packageName) {
        // Removes every occurrence of packageName. Example: "a-b-a" without "a" builds "-b", and
        // substring(1) leaves "b". If nothing is left, the list becomes "".
        String[] list = whiteList.toString().split("-");
        String whiteListstr = "";    
        for (int i = 0; i < list.length; i++) {          	
            if (!list[i].equals(packageName)) {
                whiteListstr += "-" + list[i];
            }
        }
        if (!"".equals(whiteListstr)) {
            whiteList = whiteListstr.substring(1);
        } else {
            whiteList = "";
		}
        final SharedPreferences.Editor edit = mPreference.edit();
        edit.putString(P_WHITE_LIST, whiteList);
        apply(edit);
	}
    /*
     * 清空白名单 
     */
    public void clearWhiteList() {
        // Clears the list in memory and stores an empty string rather than removing the key.
        // getWhiteList then returns "".
        whiteList ="";
        final SharedPreferences.Editor edit = mPreference.edit();
        edit.putString(P_WHITE_LIST, whiteList);
        apply(edit);
    }

    public String getUCenterApiUserAgent() {
        return "packageName=com.galnovio.gfan,appName=GFanMobile,channelID=9";
    }

    public HashSet<String> getIngInstalls() {
        return ingInstalls;
    }

    /**
     * 获得正在安装的包名
     * @return
     */
    public HashSet<String> getIngInstallPackageNames() {
        return ingInstallPackageNames;
    }
    /**
     * 通知安装完毕
     * @param data
     */
    public void notifyRootInstalled(String data) {
        // Routes the string through mHandler, so observers get it on the main thread as the
        // notifyObservers argument, whichever thread calls this.
        Message mMessage = new Message();
        mMessage.obj = data;
        mMessage.what = MG_ROOT_INSTALL;
        mHandler.sendMessage(mMessage);
    }

    /**
     * Makes the main looper re-read the stored download cursor. It does nothing if no download
     * cursor has been adopted yet.
     */
    public void notifyDataChanged() {
        mHandler.sendEmptyMessage(CURSOR_CHANGED);
    }

    public void notifyDataChangedInstalled() {
        mHandler.sendEmptyMessage(CURSOR_UPDATE);
    }

    public int getImageFormat() {
        return imageFormat;
    }

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }
    private int imageFormat;

    private HashSet<String> mInstalledApps;
    private HashSet<String> ingInstalls = new HashSet<String>();
    // 存放正在安装的包名
    private HashSet<String> ingInstallPackageNames = new HashSet<String>();
    /**
     * 获取当前已安装的应用
     * @return
     */
    public HashSet<String> getInstalledApps() {
        if (mInstalledApps == null) {
            mInstalledAppList = Utils.getInstalledApps(mContext);
        }
        return mInstalledApps;
    }

    private List<PackageInfo> mInstalledAppList;

    public List<PackageInfo> getInstalledAppsInfo() {
        if (mInstalledAppList == null) {
            mInstalledAppList = Utils.getInstalledApps(mContext);
        }
        return mInstalledAppList;
    }

    /**
     * 重新加载一遍已经安装的app信息
     * @return
     */
    public List<PackageInfo> getInstalledAppsInfoReset() {
        // Always queries the package list again through Utils.getInstalledApps and replaces the
        // cached list, unlike getInstalledAppsInfo, which loads it only once.
        mInstalledAppList = Utils.getInstalledApps(mContext);
        return mInstalledAppList;
    }

    /**
     * 设置当前的应用信息
     * @param set
     */
    public void setInstalledApps(HashSet<String> set) {
        mInstalledApps = set;
    }

    /**
     * 从已安装应用程序列表中移除应用
     * @param packageName 要移除的应用的包名
     */
    private void removeInstalledAppFromAppList(String packageName) {
        // The loop breaks right after removing, because any further step of the for-each over a
        // list it just changed would throw ConcurrentModificationException. Only the first entry
        // with that package name is removed.
        if (mInstalledAppList != null) {
            for (PackageInfo pkg : mInstalledAppList) {
                if (pkg.packageName.equals(packageName)) {
                    mInstalledAppList.remove(pkg);
                    break;
                }
            }
        }
    }

    public void addInstalledApp(String packageName) {
        if (mInstalledApps == null) {
            mInstalledAppList = Utils.getInstalledApps(mContext);
        }
        mInstalledApps.add(packageName);
        HashMap<String, Object> tempMap = new HashMap<String, Object>();
        tempMap.put("packagename", packageName);
        // 将已安装列表更新
        mPreloadInstalled.put(packageName, Utils.getAppInfo(mContext, packageName));

        // Observers receive Integer 2 on the main thread. removeInstalledApp sends the same code.
        mHandler.sendEmptyMessage(CURSOR_INSTALL_CHANGED);
    }

    public void removeInstalledApp(String packageName) {
        if (mInstalledApps == null) {
            mInstalledAppList = Utils.getInstalledApps(mContext);
        }
        mInstalledApps.remove(packageName);
        mPreloadInstalled.remove(packageName);

        mHandler.sendEmptyMessage(CURSOR_INSTALL_CHANGED);
    }

    private boolean annexEnble = true;

    private boolean annexRemind;    

    public boolean getAnnexEnble() {
        return annexEnble;
    }

    public void setAnnexEnble(boolean enble) {
        this.annexEnble = enble;
    }

    public boolean getAnnexSearchRemindEnble() {
        return annexRemind;
    }

    public void setAnnexSearchRemindEnble(boolean enble) {
        this.annexRemind = enble;
        writePreference(new Pair<String, Object>(P_ANNEX_SEARCH_REMIND_ENBLE, enble));
    }

    private boolean h5GameEnable = true;

    public boolean getH5GameEnable() {
        return h5GameEnable;
    }

    public void setH5GameEnable(boolean enble) {
        this.h5GameEnable = enble;
    }

    private boolean bookEnable = true;

    public boolean getBookEnable() {
        return bookEnable;
    }

    public void setBookEnable(boolean enble) {
        this.bookEnable = enble;
    }

    /**
     * Lazy singleton, synchronized so two threads cannot both construct it. Only the Context
     * passed to the call that creates the instance is kept. Later arguments are ignored.
     */
    public static synchronized Session get(Context context) {
        if (mInstance == null) {
            mInstance = new Session(context);
        }
        return mInstance;
    }

    public String getUpdateVersionName() {
        return updateVersionName;
    }

    public int getUpdateVersionCode() {
        return updateVersionCode;
    }

    public String getUpdateVersionDesc() {
        return updateVersionDesc;
    }

    public String getUpdateUri() {
        return updateUri;
    }

    public int getUpdateLevel() {
        return updateLevel;
    }

    public boolean isUpdateAvailable() {
        return isUpdateAvailable;
    }

    private boolean isUpdateAvailable;

    private String updateVersionName;

    private int updateVersionCode;

    private String updateVersionDesc;

    private String updateUri;

    private long updataCheckTime;

    private long updateId;

    public long getUpdataCheckTime() {
        return updataCheckTime;
    }

    /**
     * Reloads the upgrade map from the database. setUpgradeNumber may already post CURSOR_UPDATE
     * when the size changed, so observers can receive Integer 0 twice, followed by a download
     * refresh.
     */
    public void setUpdateList() {
        // 放进内存
        mUpdateApps = DBUtils.queryUpdateProduct(mContext);
        if (mUpdateApps != null) {
            setUpgradeNumber(mUpdateApps.size());
        }
        mHandler.sendEmptyMessage(CURSOR_UPDATE);
        mHandler.sendEmptyMessage(CURSOR_CHANGED);
    }

    /**
     * Decrements the count and notifies even when packageName was not in the map. The count can
     * therefore drift below the map's size.
     */
    public void removeUpdateItem(String packageName) {
        mUpdateApps.remove(packageName);
        minusUpgradeNumber();
        mHandler.sendEmptyMessage(CURSOR_UPDATE);
    }

    public void setUpdataCheckTime(long checkTime) {
        if (updataCheckTime != checkTime) {
            updataCheckTime = checkTime;
            writePreference(new Pair<String, Object>(P_PRODUCT_UPDATE_CHECK_TIMESTAMP,
                    updataCheckTime));
        }
    }

    public void setUpdateAvailable(boolean isAvailable) {
        isUpdateAvailable = isAvailable;
    }

    /**
     * Setting the details always marks an update as available. Use setUpdateAvailable to clear
     * that flag.
     */
    public void setUpdateInfo(String versionName, int versionCode, String desc, String uri,
            int updateLevel) {
        this.isUpdateAvailable = true;
        this.updateVersionName = versionName;
        this.updateVersionCode = versionCode;
        this.updateVersionDesc = desc;
        this.updateUri = uri;
        this.updateLevel = updateLevel;
    }

    public void setUpdateID(long id) {
        if (updateId != id) {
            updateId = id;
            writePreference(new Pair<String, Object>(P_UPDATE_ID, updateId));
        }
    }

    public long getUpdateId() {
        return updateId;
    }

    public String getDefaultChargeType() {
        return mDefaultChargeType;
    }

    public void setDefaultChargeType(String type) {
        mDefaultChargeType = type;
        writePreference(new Pair<String, Object>(P_DEFAULT_CHARGE_TYPE, type));
    }

    public int getLastVersion() {
        return lastVersion;
    }

    /**
     * A different version number wipes the whole default preferences file and then stores the new
     * number. Example: stored -1 on first run and current 10 clears everything and saves 10.
     * In-memory fields keep their loaded values.
     */
    public void setLastVersion(int currentVersion) {
        if (currentVersion != lastVersion) {
            clearData();
            lastVersion = currentVersion;
            writePreference(new Pair<String, Object>(P_CURRENT_VERSION, lastVersion));
        }
    }

    public int getCreditCardVersion() {
        return creditCardVersion;
    }

    public void setCreditCardVersion(int currentVersion) {
        if (creditCardVersion != currentVersion) {
            creditCardVersion = currentVersion;
            writePreference(new Pair<String, Object>(P_CARD_VERSION, creditCardVersion));
        }
    }

    public void clearData() {
        // commit blocks until the clear is written, so the version written right after it by
        // setLastVersion is not lost.
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear().commit();
    }

    public String getLastNotificationTime() {
        return mLastNotifyTime;
    }

    public boolean isNotificationRecommendApps() {
        return mIsShowPushApp;
    }

    public void setNotificationRecommendApps(boolean enable) {
        mIsShowPushApp = enable;
        writePreference(new Pair<String, Object>(P_RECOMMEND_APP_NOTIFICATION, enable));
    }

    public void setNotificationTime(String time) {
        mLastNotifyTime = time;
        writePreference(new Pair<String, Object>(P_RECOMMEND_APP_NOTIFICATION_CHECK_TIME, mLastNotifyTime));
    }

    public String getSearchHis() {
        return searchHis;
    }

    public void clearSearchHis() {
        searchHis = "";
        writePreference(new Pair<String, Object>(P_SEARCH_HIS, ""));
    }

    public void setScreenSize(Context context) {
        DisplayMetrics metric = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(metric);
        screenWidth = metric.widthPixels;
        screenHeight = metric.heightPixels;
        // Orders the size as smaller side "#" larger side, so rotation does not change it.
        // 1080x1920 and 1920x1080 both give "1080#1920".
        if (metric.widthPixels < metric.heightPixels) {
            screenSize = metric.widthPixels + "#" + metric.heightPixels;
        } else {
            screenSize = metric.heightPixels + "#" + metric.widthPixels;
        }
        density = metric.density;
    }

    private String screenSize;

    public int getOsVersion() {
        return osVersion;
    }

    public String getScreenSize() {
        return screenSize;
    }

    public String getModel() {

        return model;
    }

    public void setUpdateList(ConcurrentHashMap<String, UpgradeInfo> list) {
        // Replaces the map with the caller's instance and notifies observers with Integer 0. Later
        // status updates then change that same map.
        mUpdateApps = list;
        mHandler.sendEmptyMessage(CURSOR_UPDATE);
    }

    public ConcurrentHashMap<String, UpgradeInfo> getUpdateList() {
        // An empty map counts as not loaded, so while the database has no upgrade rows, every call
        // runs the query again.
        if (mUpdateApps == null || mUpdateApps.size() == 0) {
            mUpdateApps = DBUtils.queryUpdateProduct(mContext);
        }
        return mUpdateApps;
    }

    public HashMap<String, String> mNotSameApps = new HashMap<String, String>();

    public void setGetStore(boolean isGetStore) {
        this.isGetStore = isGetStore;
    }

    public boolean isGetStore() {
        return isGetStore;
    }

    public void setStoreApps(String storeApps) {
        // The key is the current user name followed by "storeApps", so each account has its own
        // list. With an empty name the key is just "storeApps".
        this.storeApps = storeApps;
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putString(userName + "storeApps", storeApps);
        apply(edit);
        setGetStore(true);
    }

    public String getStoreApps() {
        return storeApps;
    }

    public boolean putStoreApps(String appName) {
        // Only works once a list has been loaded or set. It returns false otherwise. It appends
        // with a dash: "a" plus "b" gives "a-b", and an empty list gives "-b".
        if (isGetStore) {
            storeApps += ("-" + appName);
            SharedPreferences.Editor edit = mPreference.edit();
            edit.putString(userName + "storeApps", storeApps);
            apply(edit);
            return true;
        }

        return false;
    }

    public boolean removeStoreApps(String appName) {
        if (isGetStore) {
            String temp = storeApps.toString();

            // The -1 limit keeps empty pieces, so the dash positions of the other entries stay as
            // they were. Every equal entry is dropped: "a-b-a" without "a" gives "b", and "-b"
            // without "b" gives "".
            String[] list = temp.split("-", -1);
            StringBuilder buf = new StringBuilder();
            boolean first = true;
            for (String item : list) {
                if (item.equals(appName)) {
                    continue;
                }
                if (!first) {
                    buf.append("-");
                }
                buf.append(item);
                first = false;
            }
            storeApps = buf.toString();

            SharedPreferences.Editor edit = mPreference.edit();
            edit.putString(userName + "storeApps", storeApps);
            apply(edit);
            return true;
        }

        return false;
    }

    public void setSplashId(long id) {
        splashId = id;
        writePreference(new Pair<String, Object>(P_SPLASH_ID, splashId));
    }

    public void setSplashTime(long time) {
        splashTime = time;
        writePreference(new Pair<String, Object>(P_SPLASH_TIME, splashTime));
    }

    public long getSplashId() {
        return splashId;
    }

    public long getSplashTime() {
        return splashTime;
    }

    /**
     * 返回用户头像链接
     * @return
     */
    public String getUserIcon() {
        // Per-user key built the same way as the store list. It returns null when no icon was
        // saved for this user name.
        return  mPreference.getString(userName + "icon", null);
    }
    public void putUserIcon(String url) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putString(userName + "icon", url);
        apply(edit);
    }
    private boolean mIsAlertInstall;
    public boolean isAlertInstall() {
        return mIsAlertInstall;
    }

    public void setAlertInstall(boolean isAlertInstall) {
        this.mIsAlertInstall = isAlertInstall;
        writePreference(new Pair<String, Object>(P_ALERT_INTSALL, mIsAlertInstall));
    }

    public boolean isAlert2g3g() {
        return mIs2g3gAlert;
    }

    public void setAlert2g3(boolean is2g3gAlert) {
        this.mIs2g3gAlert = is2g3gAlert;
        writePreference(new Pair<String, Object>(P_ALERT_2G3G, mIs2g3gAlert));
    }

    public boolean isAutoDelete() {
        return mIsAutoDelete;
    }

    public void setAutoDelete(boolean mIsAutoDelete) {
        this.mIsAutoDelete = mIsAutoDelete;
        writePreference(new Pair<String, Object>(P_AUTO_DELETE, mIsAutoDelete));
    }

    public boolean isAutoInstall() {
        return mIsAutoInstall;
    }

    public void setAutoInstall(boolean mIsAutoInstall) {
        this.mIsAutoInstall = mIsAutoInstall;
        writePreference(new Pair<String, Object>(P_AUTO_INTSALL, mIsAutoInstall));
    }

    public boolean isAutoUpdate() {
        return mIsAutoUpdate;
    }

    public void setAutoUpdate(boolean mIsAutoUpdate) {
        this.mIsAutoUpdate = mIsAutoUpdate;
        writePreference(new Pair<String, Object>(P_AUTO_UPDATE, mIsAutoUpdate));
    }

    private boolean mIsShowUpdateNotification;

    public boolean isNotificationUpdateApps() {
        return mIsShowUpdateNotification;
    }

    public void setNotificationUpdateApps(boolean mIsShowUpdateNotification) {
        this.mIsShowUpdateNotification = mIsShowUpdateNotification;
        writePreference(new Pair<String, Object>(P_UPDATE_APP_NOTIFICATION, mIsShowUpdateNotification));
    }

    public void setSecondLogin(boolean isSecondLogin) {
        this.isSecondLogin = isSecondLogin;
        writePreference(new Pair<String, Object>(P_ISSECOND_LOGIN, isSecondLogin));
    }

    public boolean isSecondLogin() {
        return isSecondLogin;
    }

    public boolean getIsShowTipAtSecond() {
        return mIsShowTipAtSecondLogin;
    }

    public void setIsShowTipAtSecond(boolean isShowTip) {
        mIsShowTipAtSecondLogin = isShowTip;
        writePreference(new Pair<String, Object>(P_ISSHOWTIP_ATSECOND, mIsShowTipAtSecondLogin));
    }

    // 当前用户上次登录时间
    private long userLastLoginTime;

    // 判断是否连续二次登陆
    private boolean isSecondLogin;
    private boolean mIsShowTipAtSecondLogin;

    // 默认收费类型
    private String mDefaultChargeType;

    // 上次保存的版本号
    private int lastVersion;

    // 信用卡的版本号
    private int creditCardVersion;

    private boolean mIsShowPushApp;

    private String mLastNotifyTime;

    private String searchHis;

    public long getUserLastLoginTime() {
        return userLastLoginTime;
    }

    public void setUserLastLoginTime(long time) {
        userLastLoginTime = time;
        writePreference(new Pair<String, Object>(P_LASTLOGIN, userLastLoginTime));
    }

    public int getTheme() {
        return mTheme;
    }

    public void setTheme(int mTheme) {
        this.mTheme = mTheme;
        writePreference(new Pair<String, Object>(P_THEME, mTheme));
    }

    public boolean hasDownloadTask() {
        // An OTA download in progress counts as a task even when refreshDownloadApp found nothing
        // running.
        if (mIsDownloadOta) {
            return true;
        } else {
            return mHasDownloadingTask;
        }
    }

    public void setDownloadStatus(boolean status) {
        mHasDownloadingTask = status;
    }

    private boolean mHasDownloadingTask;

    public long mEnterTime;

    public long getEnterTime() {
        return mEnterTime;
    }

    public void setEnterTime(long enterTime) {
        mEnterTime = enterTime;
    }

    public String mClientId;

    public String mClientIdErc;

    private boolean mIsShowImage;

    /**
     * Returns the flag stored under P_NOT_DOWNLOAD_IMAGE, which defaults to false in readSettings.
     */
    public boolean isStopDownloadImage() {
        return mIsShowImage;
    }

    public String getClientId() {
        // A random UUID is made only when no id is stored. The id is written back on every call,
        // even when it did not change.
        if (TextUtils.isEmpty(mClientId)) {
            mClientId = UUID.randomUUID().toString();
        }
        writePreference(new Pair<String, Object>(P_CLIENT_UUID, mClientId));
        return mClientId;
    }

    public void setStopDownloadImage(boolean isEnable) {
        mIsShowImage = isEnable;
        writePreference(new Pair<String, Object>(P_NOT_DOWNLOAD_IMAGE, mIsShowImage));
    }

    public String getClientIdErc() {

        // Encrypts the current client id again on each call and stores the result, ignoring the
        // value readSettings loaded. Each call therefore also creates a client id if none exists.
        mClientIdErc = SecurityUtil.encryptUuid(getClientId());
        writePreference(new Pair<String, Object>(P_CLIENT_UUID_ERC, mClientIdErc));
        return mClientIdErc;
    }

    public boolean getFirstGoWhiteList() {
        return isFirstGoWhiteList;
    }
    public void setFirstGoWhiteList(boolean is) {
        isFirstGoWhiteList = is;
        writePreference(new Pair<String, Object>(P_IS_FIRST_GOWHITE_LIST, isFirstGoWhiteList));
    }
    /**
     * 判断是否是第一次进入免流量下载
     * @return
     */
    public boolean isFirstFreeInstall() {
        return isFirstFreeInstall;
    }
    public void setFirstFreeInstall(boolean is) {
        isFirstFreeInstall = is;
        writePreference(new Pair<String, Object>(P_IS_FIRST_FREE_INSTALL, isFirstFreeInstall));
    }

    private String curPackageName;

    private String mKuaiYaMD5;

    public String getCurPackageName() {
        // Reads the preferences on every call instead of a cached field. The default is "".
        return mPreference.getString(P_CURPACKAGENAME, "");

    }

    public void setCurPackageName(String curPackageName) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putString(P_CURPACKAGENAME, curPackageName);
        apply(edit);
    }

    public String getmKuaiYaMD5() {
        return mKuaiYaMD5;
    }

    public void setmKuaiYaMD5(String Md5) {
        mKuaiYaMD5 = Md5;
        writePreference(new Pair<String, Object>(P_KUAIYA_MD5, mKuaiYaMD5));
    }

    public boolean isAppInstalled(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        boolean installed;
        try {
            // Any NameNotFoundException means the package is not installed. No other exception is
            // caught here.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public String getMac() {

        // Cached once non-empty. Reading WifiInfo needs the ACCESS_WIFI_STATE permission, and a
        // null result leads to another lookup on the next call.
        if (TextUtils.isEmpty(macAddress)) {
            WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        }

        return macAddress;
    }

    private String macAddress;

    public boolean isFirstLogin() {
        return isFirstLogin;
    }

    public void setFirstLogin(boolean first) {
        isFirstLogin = first;
        writePreference(new Pair<String, Object>(P_ISFIRST_LOGIN, isFirstLogin));
    }

    /**
     * 第一次注册打开卡包
     * @return
     */
    public boolean isCardBox() {
        return isCardBox;
    }

    public void setCardBox(boolean is) {
        isCardBox = is;
        writePreference(new Pair<String, Object>(P_ISFIRST_CARDBOX, isCardBox));
    }

    public boolean isFirstSpeed() {
        return isFirstSpeed;
    }

    public void setFirstSpeed(boolean is) {
        isFirstSpeed = is;
        writePreference(new Pair<String, Object>(P_ISFIRST_SPEED, isFirstSpeed));
    }

    private boolean isFirstLogin;
    private boolean isCardBox;
    private boolean isFirstSpeed;
    private boolean isFirstFreeInstall = true;

    private boolean isFirstGoWhiteList = true;

    private boolean isGetStore;

    private boolean isBackDownLoad;

    public boolean isBackDownLoad() {
        return isBackDownLoad;
    }

    public void setBackDownLoad(Boolean backDownLoad) {
        // The parameter is a boxed Boolean, so passing null throws NullPointerException during
        // unboxing.
        isBackDownLoad = backDownLoad;
    }

    private String storeApps;

    /**
     * Sends the result of each of the three queries from startQuery to its handler by token. The
     * OTADOWNLOAD case has no break but falls into a default case that only breaks.
     */
    private class DbStatusRefreshTask extends AsyncQueryHandler {

        private static final int DOWNLOAD = 0;

        private static final int UPDATE = 1;

        private static final int OTADOWNLOAD = 2;

        public DbStatusRefreshTask(ContentResolver cr) {
            super(cr);
        }

        /**
         * AsyncQueryHandler calls back on the looper of the thread that created it. startQuery
         * creates this task inside mHandler's handleMessage, so these callbacks run on the main
         * thread.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case DOWNLOAD:
                    refreshDownloadApp(cursor);
                    break;
                case UPDATE:
                    refreshUpdateApp(cursor);
                    break;
                case OTADOWNLOAD:
                    checkOTAInvalidStatus(cursor);
                default:
                    break;
            }
        }
    }

    /**
     * Upgrade candidates keyed by package name. refreshUpdateApp(Cursor) and setUpdateList replace
     * the whole map, so a reference taken earlier from getUpdateList does not see later entries.
     */
    private ConcurrentHashMap<String, UpgradeInfo> mUpdateApps = new ConcurrentHashMap<String, UpgradeInfo>();

    public ConcurrentHashMap<String, DownloadInfo> getDownloadingList() {
        return mDownloadingList;
    }

    public void removeDownloadInfo(String key) {
        // Locks on the map object, the same lock newDownloadInfo uses. The map is null until
        // CURSOR_CREATED has been handled.
        synchronized (mDownloadingList) {
            mDownloadingList.remove(key);
        }
    }

    /**
     * Download entries keyed by DownloadInfo.mKey: the package name, or the row id as text when
     * the row has no package. refreshDownloadApp keeps it matching the current cursor rows.
     */
    private ConcurrentHashMap<String, DownloadInfo> mDownloadingList;

    private DownloadManager mDownloadManager;

    public DownloadManager getDownloadManager() {
        // Builds the manager again only if it is null. The constructor has already created one.
        if (mDownloadManager == null) {
            mDownloadManager = new DownloadManager(mContext.getContentResolver(), getPackageName());
        }
        return mDownloadManager;
    }
    private void initMessageHandler() {
        // Bound to the main looper, so every notifyObservers call made here reaches observers on
        // the UI thread, whichever thread posted the message.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case CURSOR_CREATED:
                        // Only the constructor posts CURSOR_CREATED, so the map is created once
                        // per Session, before any query result can arrive.
                        mDownloadingList = new ConcurrentHashMap<String, DownloadInfo>();
                        startQuery();
                        break;
                    case CURSOR_CHANGED:
                        if (mDownloadingCursor != null) {
                            refreshDownloadApp(mDownloadingCursor);
                        }
                        break;
                    case CURSOR_UPDATE:
                        // Observable ignores notifyObservers unless setChanged was called first,
                        // so every notifying case pairs the two.
                        setChanged();
                        notifyObservers(0);
                        break;
                    case CURSOR_INSTALL_CHANGED:
                        setChanged();
                        notifyObservers(2);
                        break;
                    case MG_ROOT_INSTALL:
                        setChanged();
                        notifyObservers(msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private Handler mHandler;

    private void startQuery() {
        // Starts three async queries. Upgrade rows have p_update_ingore equal to "0". Download
        // rows have status 190 to 599, destination 0, the APK mimetype and source 0, in ascending
        // _id order. Rows with status 400 to 599, destination 1 and source 3 are passed to
        // checkOTAInvalidStatus, which deletes them.
        DbStatusRefreshTask task = new DbStatusRefreshTask(mContext.getContentResolver());
        String[] args = new String[] {
                "0"
        };
        // 请求需要更新的列表
        task.startQuery(DbStatusRefreshTask.UPDATE, null, MarketProvider.UPDATE_CONTENT_URI, null, "p_update_ingore=?",
                args, null);
        task.startQuery(
                DbStatusRefreshTask.DOWNLOAD,
                null,
                DownloadManager.Impl.CONTENT_URI,
                null,
                "((status >= '190' AND status < '600') AND destination = '0'"
                        + " AND mimetype = 'application/vnd.android.package-archive'"
                        + " AND source = '0')",
                null, "_id ASC");
        task.startQuery(
                DbStatusRefreshTask.OTADOWNLOAD,
                null,
                DownloadManager.Impl.CONTENT_URI,
                null,
                "((status >= '400' AND status < '600') AND destination = '1'"
                        + " AND mimetype = 'application/vnd.android.package-archive' AND source = '3')",
                null, "_id ASC");
    }

    private DownloadInfo newDownloadInfo(long id, String packageName, String appname, int source,
            String extras) {
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.id = id;
        downloadInfo.mPackageName = packageName;
        downloadInfo.mAppName = appname;
        downloadInfo.mSource = source;
        // Both built-in sources get a Drawable from resources. Any other source keeps the
        // notification extras string, so mIconUrl can hold either type.
        if (source == DownloadManager.Impl.SOURCE_BBS) {
            downloadInfo.mIconUrl = mContext.getResources().getDrawable(
                    R.drawable.manager_installed_bbs_icon);
        } else if (source == DownloadManager.Impl.SOURCE_SOFT) {
            downloadInfo.mIconUrl = mContext.getResources().getDrawable(
                    R.drawable.manager_installed_soft_icon);
        } else {
            downloadInfo.mIconUrl = extras;
        }
        // Rows without a package name are keyed by their id. A row with id 42 and no package gets
        // key "42".
        if (TextUtils.isEmpty(packageName)) {
            downloadInfo.mKey = String.valueOf(downloadInfo.id);
        } else {
            downloadInfo.mKey = packageName;
        }
        synchronized (mDownloadingList) {
            mDownloadingList.put(downloadInfo.mKey, downloadInfo);
        }
        return downloadInfo;
    }

    private Cursor mDownloadingCursor;

    // 刷新当前的下载列表
    synchronized void refreshDownloadApp(Cursor cursor) {
        // Only the first cursor handed in is adopted and watched. Every CURSOR_CHANGED then
        // requeries that same cursor, takes a copy of the current keys and rebuilds each entry's
        // status and progress. Keys whose rows are gone are removed, and the running flag is set.
        // Observers get the map only if at least one row was read.
        if (cursor == null) {
            return;
        } else if (cursor.isClosed()) {
            return;
        }
        if (mDownloadingCursor == null) {
            mDownloadingCursor = cursor;
            mDownloadingCursor.registerContentObserver(mCursorObserver);
        }
        cursor.requery();
        // A copy of the keys, not the live key set. Each key still present in the cursor is
        // removed from this copy, and whatever remains is deleted after the loop.
        HashSet<String> oldKeys = new HashSet<String>(mDownloadingList.keySet());
        boolean update = false;
        int runningNum = 0;
        while (cursor.moveToNext()) {
            update = true;
            long id = cursor.getInt(cursor.getColumnIndex("_id"));
            String packageName = cursor.getString(cursor
                    .getColumnIndex("package_name"));
            String appName = cursor.getString(cursor
                    .getColumnIndex("title"));
            int source = cursor
                    .getInt(cursor.getColumnIndex("source"));
            String extras = cursor.getString(cursor
                    .getColumnIndex("notificationextras"));
            String campgianId = cursor.getString(cursor
                    .getColumnIndex("capmaign_id"));
            String campgianIsWin = cursor.getString(cursor
                    .getColumnIndex("capmaign_is_win"));
            int download_tpye = cursor.getInt(cursor.getColumnIndex("download_type"));
            int mStatus = cursor.getInt(cursor
                    .getColumnIndex("status"));
            int mControl = cursor.getInt(cursor
                    .getColumnIndex("control"));
            DownloadInfo downloadInfo = mDownloadingList.get(packageName);
            if (downloadInfo == null) {
                // 去除老的
                DownloadInfo oldInfo = mDownloadingList.get(String.valueOf(id));
                if (oldInfo != null) {
                    mDownloadingList.remove(oldInfo.mKey);
                }
                downloadInfo = newDownloadInfo(id, packageName, appName, source, extras);
                // Once a database row exists for the package, it no longer counts as pending in
                // addDownload.
                removeStarted(packageName);
            } else {
                removeStarted(packageName);
                downloadInfo.id = id;
            }
            // check pause and ...
            downloadInfo.mControl = mControl;
            oldKeys.remove(downloadInfo.mKey);
            // A cancelled row is removed from the download manager, and its upgrade entry, if any,
            // is reset to status 0 before the new status is stored.
            if (checkInvalidStatus(downloadInfo, mStatus)) {
                refreshUpdateApp(downloadInfo, true);
            }
            downloadInfo.mStatus = mStatus;
            downloadInfo.download_type = download_tpye;

            // Sets progress from byte counts. The branches below may override the level: a success
            // takes 9 or 0 from getCompleteStatus, installed takes 11, other non-error statuses
            // take 0, while running, pending and error statuses keep the computed level.
            getRunningStatus(downloadInfo, cursor);

            if (DownloadManager.Impl.isStatusRunning(downloadInfo.mStatus)) {
                runningNum++;
            }
            else if (DownloadManager.Impl.isStatusPending(downloadInfo.mStatus)) {
                // A pending entry counts as running unless its control value marks it as waiting.
                if (!DownloadManager.Impl.isStatusWaiting(downloadInfo.mControl)) {
                    runningNum++;
                }
            }
            else if (downloadInfo.mStatus == DownloadManager.Impl.STATUS_SUCCESS) {
                getCompleteStatus(this, downloadInfo, cursor);
                // Observers receive this DownloadInfo on every refresh that reads a completed row
                // with a campaign id, not just the first one.
                if (campgianId != null) {
                    downloadInfo.isCampgian = campgianId;
                    downloadInfo.isCampgian_win = campgianIsWin;
                    setChanged();
                    notifyObservers(downloadInfo);
                }
            }
            else if (downloadInfo.mStatus == DownloadManager.Impl.STATUS_INSTALLED) {
                downloadInfo.mProgressLevel = 11;
            } else if (!DownloadManager.Impl.isStatusError(downloadInfo.mStatus)) {
                downloadInfo.mProgressLevel = 0;
            }
            // Runs for every row, so the upgrade status follows the progress level that was just
            // set.
            refreshUpdateApp(downloadInfo, false);
        }
        // Keys not seen in this pass belong to rows no longer in the query result, so they are
        // dropped from the map.
        for (String key : oldKeys) {
            mDownloadingList.remove(key);
        }
        if (runningNum > 0) {
            // some item is downloading
            setDownloadStatus(true);
        } else {
            setDownloadStatus(false);
        }
        if (update) {
            setChanged();
            notifyObservers(mDownloadingList);
        }
    }

    /**
     * requery reloads the rows before they are read. Every row returned is removed by id, and the
     * cursor is closed afterwards.
     */
    private void checkOTAInvalidStatus(Cursor cursor) {
        // Unlike refreshDownloadApp, this does not keep or watch the cursor, because the cursor is
        // closed once its rows have been handled.
        Utils.E("SessioncheckOTAInvalidStatus");
        if (cursor == null || cursor.isClosed()) {
            return;
        } else {
            cursor.requery();
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                mDownloadManager.remove(id);
            }
            cursor.close();

        }
    }

    private boolean checkInvalidStatus(DownloadInfo info, int mStatus) {
        // Returns true for a null info or a cancelled status. Only the cancelled case removes the
        // download, by id.
        boolean isInvalidStatus = true;
        if (info != null) {
            if (mStatus == DownloadManager.Impl.STATUS_CANCELED) {
                mDownloadManager.remove(info.id);
            } else {
                isInvalidStatus = false;
            }
        }
        return isInvalidStatus;
    }

    private boolean getCompleteStatus(Session mSession, DownloadInfo info, Cursor cursor) {
        // 与url绑定的filepath
        boolean isSuccess = false;
        // The _data column gives the downloaded file's path. If the path is empty or the file is
        // gone, the row and its map entry are dropped and any upgrade entry loses its file path.
        // Otherwise the level becomes 9 and the path is copied to the upgrade entry. It returns
        // whether the file exists.
        info.mFilePath = cursor.getString(cursor.getColumnIndex("_data"));

        if (TextUtils.isEmpty(info.mFilePath) || !new File(info.mFilePath).exists()) {
            ConcurrentHashMap<String, UpgradeInfo> map = mSession.getUpdateList();
            if (map.containsKey(info.mPackageName)) {
                map.get(info.mPackageName).filePath = "";
            }

            mDownloadManager.remove(info.id);
            mDownloadingList.remove(info.mKey);
            info.mProgressLevel = 0;
        } else {
            info.mProgressLevel = 9;
            ConcurrentHashMap<String, UpgradeInfo> map = mSession.getUpdateList();
            if (map.containsKey(info.mPackageName)) {
                map.get(info.mPackageName).filePath = info.mFilePath;

            }
            isSuccess = true;

        }
        return isSuccess;
    }

    private static void getRunningStatus(DownloadInfo info, Cursor cursor) {
        // Example: 5,000,000 of 10,000,000 bytes is 50, and 50 / 14 + 2 = 5. At 100 the raw level
        // 9 is capped to 8, and 0 gives level 2. With a total of 0, the float division gives NaN,
        // which casts to 0, or Infinity, which casts to Integer.MAX_VALUE, and the level is capped
        // at 8.
        long currentSize = cursor.getInt(cursor
                .getColumnIndex("current_bytes"));
        long totalSize = cursor.getInt(cursor
                .getColumnIndex("total_bytes"));
        info.mTotalSize = totalSize;
        info.mCurrentSize = currentSize;
        int progress = (int) ((float) currentSize / totalSize * 100);
        info.mProgress = progress + "%";
        info.mProgressNumber = progress;
        int mProgressLevel = progress / 14 + 2;
        // 进度等级最高为8
        info.mProgressLevel = (mProgressLevel <= 8 ? mProgressLevel : 8);
    }

    /**
     * Posts CURSOR_CHANGED instead of reading the cursor here, so the requery and observer calls
     * always happen on the main looper.
     */
    private ContentObserver mCursorObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            mHandler.sendEmptyMessage(CURSOR_CHANGED);
        }
    };

    private void refreshUpdateApp(DownloadInfo info, boolean isInvalidStatus) {
        // Looks up the upgrade entry by the download key, which is the package name when one
        // exists. Installed removes the entry. A cancelled row or a level of 0 gives status 0, and
        // any other level gives 1: a running download at level 5 marks its upgrade as 1.
        if (mUpdateApps != null && mUpdateApps.containsKey(info.mKey)) {
            UpgradeInfo updateInfo = mUpdateApps.get(info.mKey);
            if (updateInfo != null) {
                if (info.mStatus == DownloadManager.Impl.STATUS_INSTALLED) {
                    mUpdateApps.remove(info.mKey);
                } else {
                    if (isInvalidStatus) {
                        updateInfo.status = 0;
                    } else {
                        if (info.mProgressLevel == 0) {
                            updateInfo.status = 0;
                        } else {
                            updateInfo.status = 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * 刷新带更新的安装列表信息
     * @param cursor
     */
    private void refreshUpdateApp(Cursor cursor) {
        // The map is replaced even when the cursor is null or empty, which discards any statuses
        // stored earlier. The cursor is closed afterwards, because only the download cursor is
        // kept open.
        mUpdateApps = new ConcurrentHashMap<String, UpgradeInfo>();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    UpgradeInfo updateInfo = new UpgradeInfo();
                    updateInfo.pid = cursor.getString(cursor.getColumnIndex("p_id"));
                    updateInfo.pkgName = cursor.getString(cursor
                            .getColumnIndex("p_package_name"));
                    updateInfo.versionName = cursor.getString(cursor
                            .getColumnIndex("p_new_version_name"));
                    updateInfo.versionCode = cursor.getInt(cursor
                            .getColumnIndex("p_new_version_code"));
                    updateInfo.signature = cursor.getString(cursor
                            .getColumnIndex("p_signature"));
                    updateInfo.name = cursor.getString(cursor.getColumnIndex("p_name"));
                    updateInfo.size = cursor.getString(cursor.getColumnIndex("p_size"));

                    mUpdateApps.put(updateInfo.pkgName, updateInfo);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Fixed result: callers always receive 1.
     */
    public int isFilterApps() {
        return 1;
    }

    private void readSettings() {
        // read preferences
        isLogin = mPreference.getBoolean(P_ISLOGIN, false);
        String ename = mPreference.getString(P_UID, null);
        // Only a non-empty stored value is decrypted. A missing key gives "" for uid, user name
        // and password, matching how writePreference encrypts these three keys.
        uid = TextUtils.isEmpty(ename) ? "" : SecurityUtil.decrypt(ename);

        String encryptedUserName = mPreference.getString(P_MARKET_USERNAME, null);
        userName = TextUtils.isEmpty(encryptedUserName) ? "" : SecurityUtil.decrypt(encryptedUserName);

        ename = mPreference.getString(P_MARKET_PASSWORD, null);
        password = TextUtils.isEmpty(ename) ? "" : SecurityUtil.decrypt(ename);

        email = mPreference.getString(P_UEMAIL, "");

        token = mPreference.getString(P_UTOKEN, "");

        nickName = mPreference.getString(P_NICK_NAME, "");
        
        gender = mPreference.getString(P_GENDER, "");
        
        birthday = mPreference.getString(P_BIRTHDAY, "");
        
        advertId = mPreference.getString(P_ADVERT_ID, "");
        advertUrl = mPreference.getString(P_ADVERT_URL, "");
        advertTime = mPreference.getLong(P_ADVERT_TIME, 0);
        // The advert title falls back to a fixed label from the code when nothing is stored,
        // unlike the other advert fields, which default to "".
        advertTitle = mPreference.getString(P_ADVERT_TITLE, "广告");
        advertLogo = mPreference.getString(P_ADVERT_LOGO, "");

        downloadIds = mPreference.getString(P_FORUM_DOWNLOAD_IDS, "");

        upgradeNumber = mPreference.getInt(P_UPGRADE_NUM, 0);

        updataCheckTime = mPreference.getLong(P_PRODUCT_UPDATE_CHECK_TIMESTAMP, -1);

        updateId = mPreference.getLong(P_UPDATE_ID, -1);

        splashId = mPreference.getLong(P_SPLASH_ID, -1);
        splashTime = mPreference.getLong(P_SPLASH_TIME, 0);

        // 增加第一次登陆的用户
        isFirstLogin = mPreference.getBoolean(P_ISFIRST_LOGIN, true);

        // 增加第一次进入卡包
        isCardBox = mPreference.getBoolean(P_ISFIRST_CARDBOX, true);

        isFirstSpeed = mPreference.getBoolean(P_ISFIRST_SPEED, true);

        // 增加是否是第二次登陆
        isSecondLogin = mPreference.getBoolean(P_ISSECOND_LOGIN, false);
        mIsShowTipAtSecondLogin = mPreference.getBoolean(P_ISSHOWTIP_ATSECOND, false);

        mDefaultChargeType = mPreference.getString(P_DEFAULT_CHARGE_TYPE, null);
        lastVersion = mPreference.getInt(P_CURRENT_VERSION, -1);
        creditCardVersion = mPreference.getInt(P_CARD_VERSION, -1);

        // notification
        mIsShowPushApp = mPreference.getBoolean(P_RECOMMEND_APP_NOTIFICATION, true);
        mLastNotifyTime = mPreference.getString(P_RECOMMEND_APP_NOTIFICATION_CHECK_TIME, "0");
        mLastPushMessageTime = mPreference.getString(P_PUSH_MESSAGE_TIMESTAMP, "0");
        // 用户上次登陆的时间
        userLastLoginTime = mPreference.getLong(P_LASTLOGIN, 0);

        mTheme = mPreference.getInt(P_THEME, 2);
        // client id
        mClientId = mPreference.getString(P_CLIENT_UUID, "");
        mClientIdErc = mPreference.getString(P_CLIENT_UUID_ERC, "");
        mIsShowImage = mPreference.getBoolean(P_NOT_DOWNLOAD_IMAGE, false);
        mIsAlertInstall = mPreference.getBoolean(P_ALERT_INTSALL, true);
        mIs2g3gAlert = mPreference.getBoolean(P_ALERT_2G3G, true);

        mIsAutoDelete = mPreference.getBoolean(P_AUTO_DELETE, false);
        mIsAutoInstall = mPreference.getBoolean(P_AUTO_INTSALL, false);
        mIsAutoUpdate = mPreference.getBoolean(P_AUTO_UPDATE, true);
        // 搜索提示
        annexRemind = mPreference.getBoolean(P_ANNEX_SEARCH_REMIND_ENBLE, true);
        mIsShowUpdateNotification = mPreference.getBoolean(P_UPDATE_APP_NOTIFICATION, true);

        // 搜索历史记录
        searchHis = mPreference.getString(P_SEARCH_HIS, "");

        // The per-user store list is loaded only for a logged-in user with a name. Otherwise
        // isGetStore stays false, and putStoreApps and removeStoreApps return false.
        if (!TextUtils.isEmpty(userName) && isLogin()) {
            String storeApps = mPreference.getString(userName + "storeApps", null);
            Log.e("isGetStore", "isGetStore:name:" + encryptedUserName + "    s" + storeApps);
            if (storeApps != null) {
                this.storeApps = storeApps;
                this.isGetStore = true;
            }
        }
        // Called on every construction with the archive name and a target directory under
        // Constants.EXTERNAL_ROOT. getApplicationInfo is then called again so the version and
        // device fields are set before the remaining keys are read.
        Utils.unZip(mContext, "MarketFile.zip", Constants.EXTERNAL_ROOT + "/gfan");
        getApplicationInfo();

        mKuaiYaMD5 = mPreference.getString(P_KUAIYA_MD5, null);
        whiteList = mPreference.getString(P_WHITE_LIST, "");
        isFloatWindowSet = mPreference.getBoolean(P_IS_FLOAT_WINDOW_SET, true);
        appPosition = mPreference.getInt(P_PREFERENCE_APP_POSITION, 0);
        zeroUpdate = mPreference.getBoolean(P_PREFERENCE_ZEROUPDATE, true);
        isFirstFreeInstall = mPreference.getBoolean(P_IS_FIRST_FREE_INSTALL, true);
        isFirstGoWhiteList = mPreference.getBoolean(P_IS_FIRST_GOWHITE_LIST, true);
    }

    private int updateLevel;

    /**
     * 判断是否加速启动
     * @return
     */
    public boolean isAlarmIsLaunch() {
        // Read straight from the preferences with a false default. The setter writes through an
        // editor because writePreference does not handle this key.
        return mPreference.getBoolean(P_IS_ALARM_LAUNCH, false);
    }

    /**
     * 设置是否加速启动
     * @param alarmLaunch
     */
    public void setAlarmIsLaunch(boolean alarmLaunch) {
        SharedPreferences.Editor edit = mPreference.edit();

        edit.putBoolean(P_IS_ALARM_LAUNCH, alarmLaunch);
        apply(edit);

    }

    private boolean zeroUpdate;

    public static final String P_PREFERENCE_ZEROUPDATE = "p.preference.zero.update";

    public boolean isZeroUpdate() {
        return zeroUpdate;
    }

    public void setZeroUpdate(boolean zeroUpdate) {
        this.zeroUpdate = zeroUpdate;
        writePreference(new Pair<String, Object>(P_PREFERENCE_ZEROUPDATE, zeroUpdate));
    }

    private boolean isFloatWindowSet;

    private static final String P_IS_FLOAT_WINDOW_SET = "pref.is.float.window.set";

    /**
     * 判断游戏加速是否开启悬浮窗
     * @return
     */
    public boolean isFloatWindowSet() {
        // Default true. The isFloatWindowSet field loaded by readSettings is not used by this
        // getter, which always reads the stored value.
        return mPreference.getBoolean(P_IS_FLOAT_WINDOW_SET, true);
    }

    /**
     * 设置游戏加速是否开启悬浮窗
     * @param show
     */
    public void setFloatWindow(boolean show) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putBoolean(P_IS_FLOAT_WINDOW_SET, show);
        apply(edit);
    }

    private boolean isFloatCacheSet;

    private static final String P_IS_FLOAT_CACHE_SET = "pref.is.float.cache.set";

    /**
     * 判断是否清理缓存
     * @return
     */
    public boolean isFloatWindowCache() {
        // Default false. Like the other game-speed settings below, this key is read and written
        // directly, not through writePreference.
        return mPreference.getBoolean(P_IS_FLOAT_CACHE_SET, false);
    }

    /**
     * 设置是否清理缓存
     * @param cache
     */
    public void setFloatWindowCache(boolean cache) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putBoolean(P_IS_FLOAT_CACHE_SET, cache);
        apply(edit);
    }

    private static final String P_IS_GAME_SPEED_UP = "pref.is.game.speed.up";

    /**
     * 判断是否开启游戏加速
     * @return
     */
    public boolean isGameSpeedUp() {
        return mPreference.getBoolean(P_IS_GAME_SPEED_UP, false);
    }

    /**
     * 设置是否开启游戏加速
     * @param enable
     */
    public void setGameSpeedUp(boolean enable) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putBoolean(P_IS_GAME_SPEED_UP, enable);
        apply(edit);
    }

    private static final String P_IS_GAME_AUTO_INTO_WHITE_LIST = "pref.is.game.auto.into.white.list";

    /**
     * 判断是否自动加入白名单
     * @return
     */
    public boolean isGameAutoIntoWhiteList() {
        // Default true, so games are added to the white list until the user turns it off.
        return mPreference.getBoolean(P_IS_GAME_AUTO_INTO_WHITE_LIST, true);
    }

    /**
     * 设置是否自动加入白名单
     * @param enable
     */
    public void setGameAutoIntoWhiteList(boolean enable) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putBoolean(P_IS_GAME_AUTO_INTO_WHITE_LIST, enable);
        apply(edit);
    }

    public void setRebated() {
        // P_IS_FIRST is in the boolean branch of writePreference. Once this runs, isFirstRebate
        // returns false until the preferences are cleared.
        writePreference(new Pair<String, Object>(P_IS_FIRST, false));
    }

    /**
     * 判断是否返利
     * @return
     */
    public boolean isFirstRebate() {
        return mPreference.getBoolean(P_IS_FIRST, true);
    }

    public boolean isUpdateRunningTask() {
        return mPreference.getBoolean(P_IS_UPDATE_RUNNING_TASK, false);
    }

    public void setUpdateRunningTask(boolean running) {
        // putBoolean returns the same editor, so the chained call hands apply() the editor holding
        // this change.
        apply(mPreference.edit().putBoolean(P_IS_UPDATE_RUNNING_TASK, running));
    }

    /**
     * This method is used for putting searchappslist in the preference.
     */
    public String putSearchHis(String word) {
        // Trims the word. A blank word leaves the history as it is and returns it. Dashes are
        // stripped because the history uses "-" as its separator, so "a-b" is saved as "ab".
        String packagesList = "";
        word = word.trim();
        if (TextUtils.isEmpty(word)) {
            packagesList = searchHis;
        } else {
            if (word.contains("-")) {
                word = word.replace("-", "");
            }
            packagesList = searchFilter(this.searchHis, word);
            this.searchHis = packagesList;
            writePreference(new Pair<String, Object>(P_SEARCH_HIS, searchHis));
            Utils.E("searchHis:" + searchHis);
        }
        return searchHis;
    }

    // 新词放在最前，最多保留5条历史
    private String searchFilter(String his, String word) {
        // Puts word first and keeps up to four older entries after it, each followed by "-".
        // Example: history "x-y-z-w-v" with "q" gives "q-x-y-z-w-". With "y", the old "y" is
        // skipped and "v" stays: "y-x-z-w-v-". An empty history splits into one empty string,
        // which gives "q--". The next split drops the trailing empties.
        String str = "";
        boolean ismatch = false;
        String[] strs = his.split("-");
        Utils.E("searchHis his:" + his);
        Utils.E("searchHis length:" + strs.length);
        for (int i = 0; i < 5; i++) {
            if (i >= strs.length) {
                break;
            }
            if (strs[i].equals(word)) {
                ismatch = true;
            } else if (!ismatch && i == 4) {
            } else {
                str += strs[i] + "-";
            }
        }
        return word + "-" + str;
    }

    /**
     * Logs each write with the values of the four account keys masked. It then picks encryption or
     * putBoolean, putString, putInt or putLong from the key. A value of the wrong boxed type
     * throws ClassCastException. A null value in a boolean, int or long branch throws
     * NullPointerException on unboxing.
     */
    public void writePreference(Pair<String, Object> pair) {
        SharedPreferences.Editor editor = mPreference.edit();

        String key = pair.first;
        // 敏感信息不写入日志
        boolean isSecret = P_UID.equals(key) || P_MARKET_USERNAME.equals(key)
                || P_MARKET_PASSWORD.equals(key) || P_UTOKEN.equals(key);
        Utils.E("Session:writePreference:  key:" + key + "   value:" + (isSecret ? "***" : pair.second));
        if (P_UID.equals(key) || P_MARKET_USERNAME.equals(key) || P_MARKET_PASSWORD.equals(key)) {
            // String.valueOf turns a null value into the text "null" before it is encrypted. The
            // user token is a plain string key and is not encrypted.
            editor.putString(key, SecurityUtil.encrypt(String.valueOf(pair.second)));
        } else if (P_ISLOGIN.equals(key) || P_LPNS_IS_BINDED.equals(key)
                || P_ISFIRST_LOGIN.equals(key) || P_RECOMMEND_APP_NOTIFICATION.equals(key)
                || P_NOT_DOWNLOAD_IMAGE.equals(key) || P_ALERT_INTSALL.equals(key)
                || P_AUTO_DELETE.equals(key) || P_AUTO_INTSALL.equals(key)
                || P_AUTO_UPDATE.equals(key) || P_UPDATE_APP_NOTIFICATION.equals(key)
                || P_IS_FIRST.equals(key) || P_ISSECOND_LOGIN.equals(key)
                || P_ISSHOWTIP_ATSECOND.equals(key) || P_ALERT_INTSALL.equals(key)
                || P_ANNEX_SEARCH_REMIND_ENBLE.equals(key) || P_ISFIRST_SPEED.equals(key)
                || P_ISFIRST_CARDBOX.equals(key) || P_PREFERENCE_ZEROUPDATE.equals(key) 
                || P_IS_FIRST_FREE_INSTALL.equals(key) || P_IS_FIRST_GOWHITE_LIST.equals(key)
                || P_ALERT_2G3G.equals(key)
        ) {
            editor.putBoolean(key, (Boolean) pair.second);
        } else if (P_LPNS_BINDED_DEVID.equals(key) || P_DEFAULT_CHARGE_TYPE.equals(key)
                || P_RECOMMEND_APP_NOTIFICATION_CHECK_TIME.equals(key)
                || P_PUSH_MESSAGE_TIMESTAMP.equals(key) || P_CLIENT_UUID.equals(key)
                || P_CLIENT_UUID_ERC.equals(key) || P_UEMAIL.equals(key)
                || P_STORE_APP_LIST.equals(key) || P_KUAIYA_MD5.equals(key)
                || P_SEARCH_HIS.equals(key) || P_NICK_NAME.equals(key) || P_GENDER.equals(key) || P_BIRTHDAY.equals(key) 
                || P_ADVERT_ID.equals(key) || P_ADVERT_URL.equals(key)
                || P_UTOKEN.equals(key)
                || P_ADVERT_TITLE.equals(key) || P_FORUM_DOWNLOAD_IDS.equals(key) ||
                P_ADVERT_LOGO.equals(key)
        ) {
            editor.putString(key, (String) pair.second);
        } else if (P_UPGRADE_NUM.equals(key) || P_CARD_VERSION.equals(key)
                || P_CURRENT_VERSION.equals(key) || P_THEME.equals(key)
                || P_PREFERENCE_APP_POSITION.equals(key)) {
            editor.putInt(key, (Integer) pair.second);
        } else if (P_PRODUCT_UPDATE_CHECK_TIMESTAMP.equals(key) || P_SPLASH_TIME.equals(key)
                || P_SPLASH_ID.equals(key) || P_UPDATE_ID.equals(key) || P_LASTLOGIN.equals(key)
                || P_ADVERT_TIME.equals(key)) {
            editor.putLong(key, (Long) pair.second);
        } else {
            // Keys not listed above are silently not written. That is why the white list, store
            // list, icon and game settings use their own editors.
            return;
        }
        // Runs only when one of the branches above has put a value, so an unknown key never
        // triggers a write.
        apply(editor);
    }

    private static final String P_IS_ALARM_LAUNCH = "pref.is.alarm.launch";

    private long splashId;

    private long splashTime;
}
