/*
 * Hosts the market's home screen: a bottom radio group picks which content view the shared
 * HomeUiManager shows, while a splash or advert covers the screen for up to five seconds on a
 * fresh launch and first runs walk through two guide overlays and shortcut creation. Navigation
 * codes carried in launch intents (floating window, shortcuts, notifications) are routed by
 * floatGoto from both onCreate and onNewIntent. Many MarketAPI requests started in onCreate answer
 * asynchronously through onSuccess and onError, which dispatch on the integer request type and
 * mostly store feature flags in the shared Session. Self-update runs as a chain: update info picks
 * a dialog, its buttons send broadcasts, mUpdateReceiver starts a worker-thread download into
 * private storage, and a final broadcast installs it. Receivers live only between onStart and
 * onStop, and exit either moves the task to the background while downloads or installs are pending
 * or tears down caches, services and the Session.
 */
package com.galnovio.gfan.ui.activity;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.StatisticsConstants;
import org.apache.commons.codec.binary.Base64;
import com.galnovio.gfan.common.download.DownloadService;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.HttpClientFactory;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.network.ResponseCacheManager;
import com.galnovio.gfan.common.service.InstallService;
import com.galnovio.gfan.common.util.AlarmManageUtils;
import com.galnovio.gfan.common.util.CacheManager;
import com.galnovio.gfan.common.util.DialogUtil;
import com.galnovio.gfan.common.util.ImageUtils;
import com.galnovio.gfan.common.util.SecurityUtil;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.UpdateInfo;
import com.galnovio.gfan.common.vo.UpgradeInfo;
import com.galnovio.gfan.ui.HomeTopManager;
import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.activity.base.MySlidingFragmentActivity;
import com.galnovio.gfan.ui.dialog.AlertDialogS;
import com.galnovio.gfan.ui.fragment.GfanForumFragment;
import com.galnovio.gfan.ui.view.HomeAppView;
import com.galnovio.gfan.ui.view.HomeBoutiqueView;
import com.galnovio.gfan.ui.view.HomeCampaignView;
import com.galnovio.gfan.ui.view.HomeGameView;
import com.galnovio.gfan.ui.view.HomeGfanlView;
import com.galnovio.gfan.ui.view.HomeSubjectView;
import com.galnovio.gfan.ui.view.base.AbsFragmentHomeView;
import com.galnovio.gfan.ui.view.base.BaseView;
import com.galnovio.gfan.ui.widget.FloatWindowRecommandView;
import com.galnovio.gfan.vo.ApkInfo;
import com.galnovio.gfan.vo.Banner;
import com.galnovio.gfan.vo.CampaignInfo;
import com.galnovio.gfan.vo.TopicInfo;
import com.galnovio.gfan.vo.WebViewInfo;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpHost;

/**
 * Acts as the listener for every API request it starts, so all results come back into
 * onSuccess/onError. It also observes the Session from onCreate until onDestroy, and update()
 * refreshes the upgrade badge.
 */
public class HomeActivity extends MySlidingFragmentActivity implements ApiAsyncTask.ApiRequestListener, Observer {

    public static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Bottom tab group. Calling check() on it runs the listener set in onCreate, which is how
     * every code path here switches the main view. RadioGroup ignores check() for the id already
     * checked, so re-selecting the current tab does not reload it.
     */
    RadioGroup mRadioGroup;

    /**
     * Draggable floating button for the mini-game area, inflated lazily from a ViewStub. It stays
     * null until initH5GameBtn runs and is set back to null when the server reports the feature as
     * disabled, which is why setGamePlayVisible tests for null.
     */
    View game_play;

    /**
     * Ids for the managed dialogs: showDialog passes them to onCreateDialog, which builds the
     * matching dialog.
     */
    public static final int DIALOG_EXIT = 1;

    public static final int DIALOG_OPT_UPDATE = 2;

    public static final int DIALOG_FORCE_UPDATE = 3;

    public static final int DIALOG_FORCE_UPDATE_INSTALL = 4;

    public static final int DIALOG_OPT_UPDATE_INSTALL = 5;

    /**
     * Progress dialog shown while a one-key login or registration runs for the game button. It is
     * dismissed in the success branches for types 0 and 1 and in the error branches for types 0
     * and 1.
     */
    public static final int DIALOG_AUTO_CRAETE_ACCOUNT = 6;

    /**
     * Campaign entrance image. It is visible only while the boutique tab is selected and a banner
     * or network is available, and every tab switch in the radio listener resets its visibility.
     */
    ImageView btnCamEntrance;

    RadioButton gfanlRadioButton;

    HomeTopManager mTopManager;

    /**
     * Singleton that owns and swaps the content views inside R.id.rl. Much of this class asks it
     * for the current view before deciding on navigation.
     */
    HomeUiManager mUiManager;

    /**
     * Usable drag area for the game button. It starts as the display height minus the status bar
     * and is then replaced by the measured height of the root layout once layout has run.
     */
    private int height;

    /**
     * Display width in pixels. A value of 0 disables drag clamping in the touch listener.
     */
    private int width;

    ImageView pandarImageView;

    /**
     * Second guide overlay. It is null until showGuide2 inflates it, and the back key hides it
     * before doing anything else.
     */
    RelativeLayout rl_guide2;

    public static final int REQUEST_CODE_MENU = 100;

    /**
     * Splash image view. It is set to null once the splash is hidden, together with rl_splash.
     */
    ImageView iv_splash;

    /**
     * Splash container. The hide task nulls this field, so a non-null value means the splash has
     * not been hidden yet, and each later run of the task does nothing.
     */
    RelativeLayout rl_splash;

    RadioButton mGfanlRadioButton;

    /**
     * Bitmap decoded for the splash (advert or plain splash file). It is recycled and cleared when
     * the splash hides or in onDestroy.
     */
    private Bitmap mAdertImage;

    /**
     * Set after a one-key account login or registration succeeds in this activity. From then on,
     * taps on the game button open the game directly even if the session still reports no login.
     */
    private boolean isAutoLogin = false;

    @Override
    public boolean getCache() {
        return true;
    }

    /**
     * On every connectivity change, points the shared HTTP client at the detected proxy or back at
     * a direct connection. It is registered in onStart and unregistered in onStop, so changes that
     * happen while the activity is stopped are not seen here.
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HttpHost host = Utils.detectProxy(HomeActivity.this.getApplicationContext());
            if (host != null) {
                HttpClientFactory.get().getHttpClient().useProxyConnection(host);
            } else {
                HttpClientFactory.get().getHttpClient().useDefaultConnection();
            }
        }
    };

    /**
     * Receives navigation intents while the activity already exists. They take the same route as
     * the fresh-launch case in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Utils.E(TAG + "   onNewIntent:" + intent.getIntExtra(FloatWindowRecommandView.FLOAT_NAVIGATION, -1));

        floatGoto(intent);
    }

    /**
     * Turns a navigation code from the floating window, a desktop shortcut or a notification into
     * a tab selection and, for most codes, a follow-up activity. First it reports the event, then
     * it branches on the code. Most branches select the boutique tab only when no view is showing
     * yet, so the home screen is never empty behind the launched activity and the user's current
     * tab is left alone.
     */
    private void floatGoto(Intent intent) {
        Utils.E("floatGoto:" + intent.getIntExtra(FloatWindowRecommandView.FLOAT_NAVIGATION, -1));
        int navi = intent.getIntExtra(FloatWindowRecommandView.FLOAT_NAVIGATION, -1);
        // A missing extra yields -1, so normal launches and zero codes stop here without reporting
        // anything.
        if (navi <= 0) {
            return;
        }

        // The single-app detail event carries the product id in its report; every other code is
        // reported without one.
        if (navi == StatisticsConstants.EVENT_DESKTOP_WINDOW_APP_DETAIL_CLICK) {
            MarketAPI.ClientEventReport(this, StatisticsConstants.PAGE_DESKTOP, navi, null,
                    intent.getStringExtra("extra.key.pid"));
        } else {
            MarketAPI.ClientEventReport(this, StatisticsConstants.PAGE_DESKTOP, navi, null);
        }

        switch (navi) {
            case StatisticsConstants.EVENT_DESKTOP_SHORT_APP_CLICK:
                // Desktop app shortcut: only ensures some tab is showing.
                if (mUiManager.getCurrentView() == null) {
                    mRadioGroup.check(R.id.boutique);
                }
                break;
            case StatisticsConstants.EVENT_DESKTOP_SHORT_SEARCH_CLICK://搜索
                // Also falls back to boutique when the group has nothing checked (-1), then opens
                // search on top.
                if (mUiManager.getCurrentView() == null || mRadioGroup.getCheckedRadioButtonId() == -1) {
                    mRadioGroup.check(R.id.boutique);
                }
                Intent intent6 = new Intent();
                intent6.setClass(this, SearchActivity.class);
                startActivity(intent6);
                break;
            case StatisticsConstants.EVENT_DESKTOP_WINDOW_UPDATA_CLICK:
                if (mUiManager.getCurrentView() == null) {
                    mRadioGroup.check(R.id.boutique);
                }
                Intent intent7 = new Intent();
                intent7.setClass(this, AppManagerActivity.class);
                // Same manager extra as the other update-related branches below, so every update
                // entry point lands on the same manager page.
                intent7.putExtra("manager.key", 2);
                startActivity(intent7);
                break;
            // Plain tab switches; check() fires the tab listener, which loads the view.
            case StatisticsConstants.EVENT_DESKTOP_WINDOW_GAME_CLICK://游戏
                mRadioGroup.check(R.id.game);
                break;
            case StatisticsConstants.EVENT_DESKTOP_WINDOW_APP_CLICK://应用
                mRadioGroup.check(R.id.app);
                break;
            case StatisticsConstants.EVENT_DESKTOP_WINDOW_BOUTIQUE_CLICK://精品
                mRadioGroup.check(R.id.boutique);
                break;
            case StatisticsConstants.EVENT_DESKTOP_WINDOW_TOPIC_CLICK:
                // The topic list opens on top of the gfanl tab, so returning from it shows that
                // tab.
                mRadioGroup.check(R.id.gfanl);
                Intent intent3 = new Intent();
                intent3.setClass(this, HomeSubjectActivity.class);
                startActivity(intent3);
                break;
            // Card box opens on top of boutique with a fixed page URL passed as intent_url.
            case StatisticsConstants.EVENT_DESKTOP_WINDOW_CARD_BOX_CLICK:
                mRadioGroup.check(R.id.boutique);
                Intent intent4 = new Intent();
                intent4.setClass(this, CardActivity.class);
                intent4.putExtra("intent_url", "http://cards.example/box");
                startActivity(intent4);
                break;
            case StatisticsConstants.EVENT_DESKTOP_WINDOW_SEARCH_CLICK://搜索
                if (mUiManager.getCurrentView() == null) {
                    mRadioGroup.check(R.id.boutique);
                }
                Intent intent9 = new Intent();
                intent9.setClass(this, SearchActivity.class);
                startActivity(intent9);
                break;
            case StatisticsConstants.EVENT_DESKTOP_WINDOW_APP_DETAIL_CLICK://单个应用详情
                if (mUiManager.getCurrentView() == null) {
                    mRadioGroup.check(R.id.boutique);
                }
                // Forwards the product id, source type and name from the incoming intent to the
                // detail page and tags the download path as the desktop page.
                Intent intent2 = new Intent();
                intent2.putExtra("download.page.path", StatisticsConstants.PAGE_DESKTOP);
                intent2.setClass(this, ProductDetailActivity.class);
                intent2.putExtra("extra.key.pid",
                        intent.getStringExtra("extra.key.pid"));
                intent2.putExtra("extra.key.source.type",
                        intent.getStringExtra("extra.key.source.type"));
                intent2.putExtra("extra.key.name",
                        intent.getStringExtra("extra.key.name"));
                startActivity(intent2);
                break;
            // Alarm notification tap: only ensures a tab is visible and reports the event.
            case StatisticsConstants.EVENT_ALARM_NOTIFACATION_14_CLICK:
                if (mUiManager.getCurrentView() == null) {
                    mRadioGroup.check(R.id.boutique);
                }
                MarketAPI.ClientEventReport(this, StatisticsConstants.PAGE_DESKTOP, StatisticsConstants.EVENT_ALARM_NOTIFACATION_14_CLICK, null);
                break;
            case StatisticsConstants.EVENT_ALARM_NOTIFACATION_UPDATA_CLICK:
                if (mUiManager.getCurrentView() == null) {
                    mRadioGroup.check(R.id.boutique);
                }
                Intent intent8 = new Intent();
                intent8.setClass(this, AppManagerActivity.class);
                intent8.putExtra("manager.key", 2);
                startActivity(intent8);
                break;
            // OTA notification tap: only ensures a tab is visible.
            case StatisticsConstants.EVENT_ALARM_NOTIFACATION_OTA_CLICK:
                if (mUiManager.getCurrentView() == null) {
                    mRadioGroup.check(R.id.boutique);
                }
                break;
            // Reached from the notification built in checkUpdateAppsNotification. It opens the app
            // manager on the same page as the other update branches.
            case StatisticsConstants.EVENT_DESKTOP_NOTIFACATION_UPDATA_CLICK://升级APP
                if (mUiManager.getCurrentView() == null) {
                    mRadioGroup.check(R.id.boutique);
                }
                MarketAPI.ClientEventReport(this, StatisticsConstants.PAGE_DESKTOP, StatisticsConstants.EVENT_DESKTOP_NOTIFACATION_UPDATA_CLICK, null);
                Intent intent5 = new Intent();
                intent5.setClass(this, AppManagerActivity.class);
                intent5.putExtra("manager.key", 2);
                startActivity(intent5);
                break;
        }
    }

    /**
     * Startup sequence. It registers as session observer, inflates the layout, wires the two UI
     * managers, installs the tab listener before any check() so the first selection loads a view,
     * then chooses between splash and direct navigation. After that it starts the one-per-session
     * update checks, token verification, feature-flag requests and event reporting. Screen metrics
     * for the drag area are read last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.E(TAG + "   onCreate");

        mSession.addObserver(this);

        setContentView(R.layout.home_main);

        // init returns the same singleton instance, which is stored for later use.
        mTopManager = HomeTopManager.getInstance().init(this);

        mUiManager = HomeUiManager.getInstance();
        // The top manager observes the UI manager, so it is notified whenever the UI manager
        // signals a change such as a view switch.
        mUiManager.addObserver(HomeTopManager.getInstance());
        mUiManager.init((ViewGroup) findViewById(R.id.rl));


        mRadioGroup = (RadioGroup) findViewById(R.id.home_rg);
        mGfanlRadioButton = (RadioButton) findViewById(R.id.gfanl);

        iv_splash = (ImageView) findViewById(R.id.iv_splash);

        rl_splash = (RelativeLayout) findViewById(R.id.rl_splash);

        btnCamEntrance = (ImageView) findViewById(R.id.btn_campaign_entrance);
        initBtnCamEntrance();

        // Each tab branch sets the campaign and game-button visibility for that tab, reports the
        // click, then defers the actual view switch through changeView.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.boutique:
                        btnCamEntrance.setVisibility(View.VISIBLE);
                        setGamePlayVisible(false);
                        MarketAPI.ClientEventReport(HomeActivity.this, StatisticsConstants.PAGE_HOME, StatisticsConstants.EVENT_HOME_BOUTIQUE_CLICK, null);
                        Utils.trackEvent(HomeActivity.this, "首页", "精品");
                        changeView(mRadioGroup, HomeBoutiqueView.class);
                        break;
                    case R.id.app:
                        btnCamEntrance.setVisibility(View.GONE);
                        setGamePlayVisible(false);
                        MarketAPI.ClientEventReport(HomeActivity.this, StatisticsConstants.PAGE_HOME, StatisticsConstants.EVENT_HOME_APP_CLICK, null);
                        Utils.trackEvent(HomeActivity.this, "首页", "应用");
                        changeView(mRadioGroup, HomeAppView.class);
                        break;
                    case R.id.game:
                        btnCamEntrance.setVisibility(View.GONE);
                        setGamePlayVisible(true);
                        MarketAPI.ClientEventReport(HomeActivity.this, StatisticsConstants.PAGE_HOME, StatisticsConstants.EVENT_HOME_GAME_CLICK, null);
                        Utils.trackEvent(HomeActivity.this, "首页", "游戏");
                        changeView(mRadioGroup, HomeGameView.class);
                        break;
                    case R.id.gfanl:
                        btnCamEntrance.setVisibility(View.GONE);
                        setGamePlayVisible(false);
                        MarketAPI.ClientEventReport(HomeActivity.this, StatisticsConstants.PAGE_HOME, StatisticsConstants.EVENT_HOME_GFANL_CLICK, null);
                        Utils.trackEvent(HomeActivity.this, "首页", "星河专区");
                        // Reuses whichever gfanl sub-view the manager already holds, checking
                        // campaign first, then subject, then falling back to the default view.
                        // Returning to this tab therefore restores the last sub-view instead of
                        // resetting it.
                        if (mUiManager.containsView(HomeCampaignView.class.getName())) {
                            changeView(mRadioGroup, HomeCampaignView.class);
                        } else if (mUiManager.containsView(HomeSubjectView.class.getName())) {
                            changeView(mRadioGroup, HomeSubjectView.class);
                        } else {
                            changeView(mRadioGroup, HomeGfanlView.class);
                        }
                        break;
                }
            }
        });
        int navi = getIntent().getIntExtra(FloatWindowRecommandView.FLOAT_NAVIGATION, -1);

        // Fresh launch with no navigation code: show the splash and start on boutique. A recreated
        // activity (savedInstanceState present) never shows the splash.
        if (navi < 0 && savedInstanceState == null) {
            showSplash();
            mRadioGroup.check(R.id.boutique);
        } else if (navi == StatisticsConstants.EVENT_DESKTOP_SHORT_APP_CLICK && savedInstanceState == null) {
            MarketAPI.ClientEventReport(this, StatisticsConstants.PAGE_DESKTOP, StatisticsConstants.EVENT_DESKTOP_SHORT_APP_CLICK, null);
            showSplash();
            mRadioGroup.check(R.id.boutique);
        } else {
            // Any other launch code, or a restore, skips the splash. Passing false means the
            // first-run guides are skipped and only initData runs.
            initFristLogin(false);
            floatGoto(getIntent());
        }
        // mIsInApp makes the update and upgrade checks run once per session. exit() clears it so
        // the next launch checks again.
        if (!mSession.mIsInApp) {
            MarketAPI.checkUpdate(getApplicationContext(), this);
            MarketAPI.checkUpgrade(getApplicationContext(), this);
            mSession.mIsInApp = true;
        }
        verifyToken();

        // These requests answer asynchronously through onSuccess/onError, where each result is
        // matched by its request type.
        MarketAPI.getBookEnable(this, this);
        MarketAPI.getH5GameEnable(this, this);

        // Inflates the game button right away, before the enable flag arrives. A disabled answer
        // in onSuccess hides it afterwards.
        initH5GameBtn();

        MarketAPI.getSearchAnnexEnble(this, this);

        MarketAPI.getFloatRecommandAppList(this, this);

        MarketAPI.getHomeWindow(this, this);

        // Start time of this session; exit() reports the elapsed time since it.
        mSession.setEnterTime(System.currentTimeMillis());
        MarketAPI.ClientEventReport(this, StatisticsConstants.PAGE_HOME, StatisticsConstants.EVENT_GFAN_ENTER, null);
        Utils.trackEvent(this, getString(R.string.app_name), "进入");

        // Starts the app's alarm and the floating window with false as its flag.
        Utils.startAlarm(this);
        Utils.startFloatWindow(this, false);

        Display display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();
        // Subtracts the status bar only when a height was read, e.g. 1920 - 75 = 1845 usable
        // pixels. A zero height stays zero and keeps clamping off.
        if (height != 0) {
            height = height - Utils.getStatusBarHeight(this);
        }
        // Runs after the first layout pass, when the root layout has a real size. A non-zero
        // measured height replaces the estimate, so the clamp matches the area the button actually
        // moves in.
        mRadioGroup.post(new Runnable() {
            @Override
            public void run() {
                View view = findViewById(R.id.rl_home_main);
                if (view != null) {
                    int mHeight = view.getHeight();
                    if (mHeight != 0) {
                        height = mHeight;
                    }
                }

            }
        });

    }

    /**
     * Shows the splash and schedules it to hide after 5000 ms. A tap on the advert or skip button
     * hides it earlier by posting the same kind of task with no delay, and whichever task runs
     * second finds rl_splash null and does nothing.
     */
    private void showSplash() {
        rl_splash.setVisibility(View.VISIBLE);
        initSplashBg();
        preload();
        rl_splash.postDelayed(getHideSplashTask(), 5000);
    }

    /**
     * Builds a new hide task on each call. Only the first one to run has any effect, because it
     * nulls rl_splash. That run also starts the first-run guides, asks for new splash/advert
     * content including the banner advert, and recycles the splash bitmap.
     */
    private Runnable getHideSplashTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (rl_splash != null) {
                    rl_splash.setVisibility(View.GONE);
                    initFristLogin(true);
                    checkNewSplashOrAdvert(false);
                    rl_splash = null;
                    iv_splash = null;
                    if (mAdertImage != null && !mAdertImage.isRecycled()) {
                        mAdertImage.recycle();
                        mAdertImage = null;
                    }
                }
            }
        };
    }

    /**
     * Chooses what the splash shows, in order: a cached advert image with click and skip handling,
     * else a cached splash image, else the bundled splash drawable. Before that it asks Utils to
     * refresh the stored advert and splash by id, and it triggers one content check per process.
     */
    private void initSplashBg() {
        mAdertImage = null;
        String advertId = Session.get(this).getAdvertId();
        if (!TextUtils.isEmpty(advertId)) {
            Utils.udpateAdvert(advertId, this);
        }
        String splashId = String.valueOf(mSession.getSplashId());
        if (!TextUtils.isEmpty(splashId)) {
            Utils.udpateSplash(splashId, this);
        }
        File advFile = new File(getFilesDir(), "advert.png");
        if (advFile.exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Requests purgeable, input-shareable pixel memory. If decoding throws
                // OutOfMemoryError, mAdertImage stays null and the plain-splash branch below is
                // used instead.
                options.inPurgeable = true;
                options.inInputShareable = true;
                mAdertImage = BitmapFactory.decodeFile(advFile.getAbsolutePath(), options);
            } catch (OutOfMemoryError e) {
            }
        }
        if (mAdertImage != null) {
            iv_splash.setImageBitmap(mAdertImage);
            Object temObj = null;
            Banner banner = null;
            // The banner describing the advert target is read back from storage. Anything other
            // than a Banner leaves banner null, and the reports then carry empty id and type
            // strings.
            Object obj = Utils.readObjectFromSdcard(this);
            if (obj instanceof Banner) {
                banner = (Banner) obj;
                temObj = banner.getObject();
            }
            // Reset per splash so reports do not carry an object id from an earlier click. Only
            // the image click sets it.
            bannerObjId = "";

            boolean nomal = banner == null;
            String bannerId = nomal ? "" : banner.getId();
            String bannerType = nomal ? "" : banner.getmBannertype();

            final Object tempObj = temObj;
            // Opens the advert target according to the stored object's type. A web target opens
            // AdvertActivity with the session's advert URL and title rather than the object, and
            // opens nothing when that URL is empty. After the branch, every click hides the splash
            // and reports the tap.
            iv_splash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tempObj instanceof ApkInfo) {
                        bannerObjId = ((ApkInfo) tempObj).getId();
                        openDetail(((ApkInfo) tempObj).getPkgname(), mRadioGroup);
                    } else if (tempObj instanceof TopicInfo) {
                        bannerObjId = ((TopicInfo) tempObj).getId();
                        openTopic((TopicInfo) tempObj, mRadioGroup);
                    } else if (tempObj instanceof CampaignInfo) {
                        bannerObjId = ((CampaignInfo) tempObj).getId();
                        openCampagin((CampaignInfo) tempObj, mRadioGroup);
                    } else if (tempObj instanceof WebViewInfo) {
                        String url = mSession.getAdvertUrl();
                        if (!TextUtils.isEmpty(url)) {
                            Intent intent = new Intent(HomeActivity.this, AdvertActivity.class);
                            intent.putExtra("intent_url", url);
                            intent.putExtra("intent_title", mSession.getAdvertTitle());
                            HomeActivity.this.startActivity(intent);
                        }
                    }
                    // A zero delay queues the hide after this click finishes. The pending 5-second
                    // task later finds rl_splash null.
                    mRadioGroup.postDelayed(getHideSplashTask(), 0);
                    MarketAPI.ClientEventReport(HomeActivity.this, StatisticsConstants.PAGE_HOME, StatisticsConstants.EVENT_BANNER_ADVERT, null, bannerId, bannerType,
                            0, bannerObjId);
                }
            });

            // The skip button appears only when an advert image is shown. It reports the skip with
            // the banner id and type, but bannerObjId is still empty because only the image click
            // sets it.
            ImageButton ib_jump = (ImageButton) findViewById(R.id.ib_jump_advert);
            ib_jump.setVisibility(View.VISIBLE);
            ib_jump.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MarketAPI.ClientEventReport(HomeActivity.this, StatisticsConstants.PAGE_HOME, StatisticsConstants.EVENT_PASS_BANNER_ADVERT, null, bannerId, bannerType, 0, bannerObjId);
                    mRadioGroup.postDelayed(getHideSplashTask(), 0);
                }
            });
            // Reports that the advert was shown, once per splash that uses the advert image.
            MarketAPI.ClientEventReport(HomeActivity.this, StatisticsConstants.PAGE_HOME, StatisticsConstants.EVENT_SHOW_BANNER_ADVERT, null, bannerId, bannerType, 0, bannerObjId);
        } else {
            File file = new File(getFilesDir(), "splash.png");
            if (file.exists()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    mAdertImage = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                } catch (OutOfMemoryError e) {
                }
            }
            // Makes the splash consume taps even though it has no click listener, so touches do
            // not reach the home views underneath.
            iv_splash.setClickable(true);
            if (mAdertImage != null) {
                iv_splash.setImageBitmap(mAdertImage);
            } else {
                try {
                    iv_splash.setBackgroundResource(R.drawable.splash);
                } catch (OutOfMemoryError e) {
                }
                // With neither image file available, stores the window's pixel format and resets
                // the splash time to 0 in the session.
                mSession.setImageFormat(getWindow().getAttributes().format);
                mSession.setSplashTime(0);
            }
        }

        // The first splash of the process asks for new content without the banner flag. The hide
        // task always sends a second request with it.
        if (!mSession.mIsInAppForSplash) {
            checkNewSplashOrAdvert(true);
            mSession.mIsInAppForSplash = true;
        }
    }

    /**
     * Kept as a field because the click and skip listeners are anonymous classes that cannot
     * change a captured local. Both read and write this shared value.
     */
    private String bannerObjId;

    /**
     * Broadcasts a request for new splash content. Passing false adds get_banner_advert so the
     * banner advert is fetched too; true sends the plain request.
     */
    private void checkNewSplashOrAdvert(boolean isDelay) {
        Intent mIntent = new Intent("com.galnovio.market.broadcast.splash.CHECK_UPGRADE");
        if (!isDelay) {
            mIntent.putExtra("get_banner_advert", true);
        }
        sendBroadcast(mIntent);

    }

    /**
     * With network available, cancels the push service alarm through AlarmManageUtils.
     */
    private void preload() {
        if (Utils.isNetworkAvailable(getApplicationContext())) {
            AlarmManageUtils.cancelPushService(getApplicationContext());
        }
    }

    /**
     * Inflates the game button once. The null check matters because a ViewStub can only be
     * inflated once and is gone from the layout afterwards. The click listener decides between
     * opening the game and creating an account first.
     */
    private void initH5GameBtn() {
        if (game_play == null) {
            game_play = ((ViewStub) findViewById(R.id.vs_game_play)).inflate();
            game_play.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Blocks repeat taps while a login may be in flight. Every branch that opens
                    // the game or handles the login result makes it clickable again.
                    v.setClickable(false);
                    final HomeActivity activity = HomeActivity.this;
                    // Without a session login and without a one-key login yet, shows the progress
                    // dialog and logs in with the device-derived name and password. The answer
                    // arrives in onSuccess type 0, or in onError type 0, where code 211 turns it
                    // into a registration.
                    if (!mSession.isLogin()) {
                        if (!isAutoLogin) {
                            HomeActivity.this.showDialog(DIALOG_AUTO_CRAETE_ACCOUNT);
                            MarketAPI.login(activity, activity, getOnekeyName(activity), getPwdByIMEI(activity));
                        } else {
                            enterH5Game();
                            v.setClickable(true);
                        }
                    } else {
                        enterH5Game();
                        v.setClickable(true);
                    }

                    // Reports the tap on every path, whether the game opened or a login started.
                    MarketAPI.ClientEventReport(activity, StatisticsConstants.PAGE_HOME, 3007, null);
                }

            });
            // Drags the button with the finger and treats a release at the exact press point as a
            // click. Returning true consumes every event, so the click listener runs only through
            // performClick below.
            game_play.setOnTouchListener(new View.OnTouchListener() {
                int startX = 0;
                int startY = 0;
                int currentX = 0;
                int currentY = 0;

                private int left;
                private int top;
                private int right;
                private int bottom;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // currentX/currentY hold the last finger position for per-move deltas;
                            // startX/startY keep the press point for tap detection.
                            currentX = (int) event.getRawX();
                            currentY = (int) event.getRawY();
                            startX = currentX;
                            startY = currentY;
                            game_play.setBackgroundResource(R.drawable.game_play_press);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            int x = (int) event.getRawX();
                            int y = (int) event.getRawY();
                            // The offset is measured from the previous event, not from the press:
                            // moving from x=300 to x=320 shifts the button 20 px right.
                            int offsetX = x - currentX;
                            int offsetY = y - currentY;
                            left = game_play.getLeft() + offsetX;
                            top = game_play.getTop() + offsetY;
                            right = game_play.getRight() + offsetX;
                            bottom = game_play.getBottom() + offsetY;
                            // Clamps each edge into the usable area, only once its size is known.
                            // For example, with width 1080 and a 150 px button, a computed right
                            // edge of 1100 becomes right=1080, left=930.
                            if (width != 0 && height != 0) {
                                if (left < 0) {
                                    left = 0;
                                    right = game_play.getWidth();
                                }
                                if (top < 0) {
                                    top = 0;
                                    bottom = game_play.getHeight();
                                }
                                if (right > width) {
                                    right = width;
                                    left = right - game_play.getWidth();
                                }
                                if (bottom > height) {
                                    bottom = height;
                                    top = bottom - game_play.getHeight();
                                }
                            }
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) game_play.getLayoutParams();
                            // The position is expressed entirely as margins, which assumes a
                            // RelativeLayout parent. Right and bottom margins are the remaining
                            // distance to the usable area's edges.
                            params.setMargins(left, top, width - right, height - bottom);
                            game_play.requestLayout();

                            currentX = (int) event.getRawX();
                            currentY = (int) event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            int sx = (int) event.getRawX();
                            int sy = (int) event.getRawY();
                            // Any movement of even 1 px counts as a drag. The isClickable check
                            // keeps taps from firing while a login is pending.
                            if (Math.abs(startX - sx) == 0 && Math.abs(startY - sy) == 0 && game_play.isClickable()) {
                                game_play.performClick();
                            }
                            currentX = (int) event.getRawX();
                            currentY = (int) event.getRawY();
                            game_play.setBackgroundResource(R.drawable.game_play);
                            break;
                    }
                    return true;
                }

            });
        }
    }

    /**
     * Opens the mini-game web page in H5GameActivity with a fixed URL and title.
     */
    private void enterH5Game() {
        Intent intent = new Intent(this, H5GameActivity.class);
        intent.putExtra("intent_url", "http://h5games.example/app2/entry.html");
        intent.putExtra("intent_title", "小游戏专区");
        startActivity(intent);
    }

    /**
     * Builds the one-key account password from device identifiers, so login and registration
     * compute the same value on the same device. It takes six characters after the first two of
     * the colon-free MAC, plus IMEI characters 1 to 4 when the IMEI is longer than 13 (otherwise
     * "5432"), then substitutes characters in sequence. Any exception, such as a null or short
     * MAC, returns the fixed default.
     */
    public static String getPwdByIMEI(Context context) {
        String pwd = "PASSWORD_PLACEHOLDER";
        try {
            String mac = Session.get(context).getMac().replace(":", "");
            String imei = Session.get(context).getIMEI();
            String a = "5432";
            if (imei != null && imei.length() > 13) {
                a = imei.substring(1, 5);
            }
            String s = mac.substring(2, 8) + a;
            // The replacements apply in order, so a '5' becomes '1' while a '9' becomes '5', and
            // 'A' becomes '3' while 'F' becomes 'A'. Example: MAC 12:34:56:78:9A:BC gives "345678"
            // + "5432" = "3456785432", which becomes "3418781432".
            pwd = s.replace("A", "3").replace("5", "1").replace("6", "8").replace("9", "5").replace("B", "Q").replace("F", "A");
            pwd.substring(1, 7);
        } catch (Exception e) {
            pwd = "PASSWORD_PLACEHOLDER";
        }
        return pwd;
    }

    /**
     * Builds the one-key account name by Base64-encoding the MAC bytes and a short IMEI-derived
     * tail, then making the text safe for a user name. A null MAC returns null. The IMEI tail is
     * everything from index 11 when the IMEI is longer than 13 characters (four digits for a
     * 15-digit IMEI), otherwise "9876".
     */
    public static String getOnekeyName(Context context) {
        String onekey = null;
        String mac = Session.get(context).getMac();
        if (mac != null) {
            mac = mac.replace(":", "");
            String imei = Session.get(context).getIMEI();
            String s = "9876";
            if (imei != null && imei.length() > 13) {
                s = imei.substring(11);
            }
            onekey = Base64.encodeBase64String(Utils.hexString2Bytes(mac)) + Base64.encodeBase64String(Utils.hexString2Bytes
                    (s));
            // Removes any line breaks from the encoder output and replaces '=', '+' and '/'. Two
            // input bytes encode to three characters plus one '=', so the tail then ends in '_'.
            onekey = onekey.replace("\r", "");
            onekey = onekey.replace("\n", "");
            onekey = onekey.replace("=", "_");
            onekey = onekey.replace("+", "gf");
            onekey = onekey.replace("/", "fg");
        }
        return onekey;
    }

    /**
     * Logs in again with credentials saved in the Gfan_UserInfo preferences. It needs both a name
     * and a password, and the stored password is decrypted before use. Nothing happens if either
     * is missing.
     */
    private void autoLogin() {
        SharedPreferences sp = getSharedPreferences("Gfan_UserInfo", Context.MODE_PRIVATE);
        String userName = sp.getString("UserName", null);
        if (!TextUtils.isEmpty(userName)) {
            String password = sp.getString("PassWord", null);
            if (!TextUtils.isEmpty(password)) {
                MarketAPI.login(this, this, userName, SecurityUtil.decrypt(password));
            }
        }
    }

    /**
     * Runs only with network and a logged-in session. An empty stored token goes straight to a
     * credential login; otherwise the token is sent for verification as a query string.
     */
    private void verifyToken() {
        if (Utils.isNetworkAvailable(this)) {
            if (mSession.isLogin()) {
                String token = mSession.getUserToken();
                if (TextUtils.isEmpty(token))
                    autoLogin();
                else
                    MarketAPI.verifyToken(this, this, "?token=" + token);
            }
        }
    }

    /**
     * Broadcast fired when the download notification is tapped, carrying manager page 0 and a
     * downloading flag.
     */
    private Intent getNullIntent() {
        Intent intent = new Intent("click.null.downloading");
        intent.putExtra("manager.key", 0);
        intent.putExtra("click.downloading", true);
        return intent;
    }

    /**
     * Posts the "upgrading" notification under a resource id used as the notification id. getFile
     * cancels that same id when it finishes or fails, so the notification lasts only as long as
     * the download. FLAG_CANCEL_CURRENT replaces any earlier pending intent for the tap broadcast.
     */
    public void creatDownloadNotifacation() {
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.icon = R.drawable.app_icon;
        notification.tickerText = "星河商店正在升级";
        notification.when = System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, getNullIntent(),
                PendingIntent.FLAG_CANCEL_CURRENT);
        Enumeration<UpgradeInfo> list = mSession.getUpdateList().elements();
        StringBuilder message = new StringBuilder();
        while (list.hasMoreElements()) {
            message.append(list.nextElement().name).append("、");
        }
        notification.setLatestEventInfo(this.getApplicationContext(), "正在下载", "星河商店", contentIntent);
        nm.notify(R.drawable.number_tab2, notification);
    }

    /**
     * Downloads the update apk on the worker thread started by updateGfan. It streams the response
     * in 1 KB chunks into a fixed file name in private storage and returns the file, or null on
     * any exception. The finally block runs on success and failure alike: it closes streams,
     * clears both download flags in the Session so a new download can start, and removes the
     * notification.
     */
    public File getFile(String path) {
        InputStream is = null;
        FileOutputStream fos = null;
        File file = null;
        HttpURLConnection conn = null;
        try {

            String fileName = "星河商店" + ".apk";
            URL url = new URL(path);
            file = new File(getFilesDir(), fileName);
            // The old file is deleted first because the file is opened in append mode below, which
            // would otherwise add the new bytes after the old apk.
            if (file.exists()) {
                file.delete();
            }
            // The world-readable flag makes the file readable outside this app's process, which
            // the system installer started for UPDATE_INSTALL needs.
            fos = openFileOutput(fileName, Context.MODE_WORLD_READABLE
                    + Context.MODE_APPEND);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);

            conn.getContentLength();
            is = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            int total = 0;

            while (true) {
                len = is.read(buffer);
                if (len == -1) {
                    break;
                }
                Utils.E(TAG + "  while read");
                fos.write(buffer, 0, len);
                total += len;
            }
            fos.flush();
            fos.close();

            is.close();
            // Only a foreground download installs immediately. A background download leaves the
            // file in place, and handleUpdate later finds a matching apk and offers the install
            // dialog.
            if (!Session.get(this).isBackDownLoad()) {
                this.sendBroadcast(new Intent("com.galnovio.gfan.broadcast.UPDATE_INSTALL")); //保证下完后就可以安装
            }
            return file;
        } catch (Exception e) {
            Utils.E(TAG + "  e:" + e);
            e.printStackTrace();
        } finally {
            Utils.closeStreamSilently(fos);
            Utils.closeStreamSilently(is);
            if (conn != null) conn.disconnect();
            mSession.mIsDownloadOta = false;
            mSession.setBackDownLoad(false);
            NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(R.drawable.number_tab2);
        }

        return null;
    }

    /**
     * Carries out the choices made in the update dialogs, which arrive as these custom broadcasts.
     * It receives them only while the activity is started.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.galnovio.gfan.broadcast.FORCE_EXIT")) {
                exit();
            } else if (action.equals("com.galnovio.gfan.broadcast.REMIND_LATTER")) {
                // "Later" on the optional update dialog still downloads silently, but only on
                // Wi-Fi with auto-update enabled. The background flag suppresses the mobile-data
                // prompt, the notification and the automatic install.
                if (Utils.isWifiNetwork(context) && mSession.isAutoUpdate()) {
                    MarketAPI.ClientEventReport(context, StatisticsConstants.PAGE_HOME, StatisticsConstants.EVENT_GFAN_UPGRADE, null, mSession.getUpdateVersionName());
                    Utils.trackEvent(context, context.getString(R.string.app_name), "升级下载");
                    mSession.setBackDownLoad(true);
                    updateGfan(mSession.getUpdateUri());
                }

            } else if (action.equals("com.galnovio.gfan.broadcast.DOWNLOAD_OPT")) {
                // The optional and forced download choices both download in the foreground, so the
                // notification shows and install follows right after.
                MarketAPI.ClientEventReport(context, StatisticsConstants.PAGE_HOME, StatisticsConstants.EVENT_GFAN_UPGRADE, null, mSession.getUpdateVersionName());
                Utils.trackEvent(context, context.getString(R.string.app_name), "升级下载");
                mSession.setBackDownLoad(false);
                updateGfan(mSession.getUpdateUri());
            } else if (action.equals("com.galnovio.gfan.broadcast.DOWNLOAD")) {
                MarketAPI.ClientEventReport(HomeActivity.this, StatisticsConstants.PAGE_HOME, StatisticsConstants.EVENT_GFAN_UPGRADE, null, mSession.getUpdateVersionName());
                Utils.trackEvent(context, context.getString(R.string.app_name), "升级下载");

                mSession.setBackDownLoad(false);  // 手动升级
                updateGfan(mSession.getUpdateUri());
            } else if (action.equals("com.galnovio.gfan.broadcast.UPDATE_INSTALL")) {
                // Clears the download flag and installs the apk from its fixed private path,
                // whether just downloaded or found by handleUpdate.
                Session.get(context).mIsDownloadOta = false;
                Utils.installApk(context, new File(getFilesDir(), "星河商店.apk"));
            } else if (action.equals("com.galnovio.gfan.broadcast.NOTHING")) {
            }
        }
    };

    public void updateGfan(String path) {
        // On mobile data, with the 2G/3G alert enabled and a foreground download, asks before
        // starting. Otherwise it starts at once. mIsDownloadOta is set before the thread starts,
        // so a second request made while one is running is ignored.
        if (Utils.isMobileNetwork(this) && mSession.isAlert2g3g() && !Session.get(this).isBackDownLoad()) {

            new AlertDialogS.Builder(this)
                    .setMessage(getString(R.string.dialog_mobile_network))
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Checks the flag again at confirmation time, because a download may
                            // have started while the dialog was open.
                            if (!Session.get(HomeActivity.this).mIsDownloadOta) {
                                Session.get(HomeActivity.this).mIsDownloadOta = true;
                                if (!Session.get(HomeActivity.this).isBackDownLoad())
                                    creatDownloadNotifacation();
                                new Thread(new Runnable() {
                                    public void run() {
                                        mSession.mIsDownloadOta = true;
                                        getFile(path);
                                    }
                                }).start();
                            }
                        }
                    })
                    .create()
                    .show();
        } else {
            if (!Session.get(this).mIsDownloadOta) {
                Session.get(this).mIsDownloadOta = true;
                if (!Session.get(this).isBackDownLoad())
                    creatDownloadNotifacation();
                new Thread(new Runnable() {
                    public void run() {
                        mSession.mIsDownloadOta = true;
                        getFile(path);
                    }
                }).start();
            }
        }
    }


    /**
     * After 100 ms, opens the product detail page by package name. REORDER_TO_FRONT brings an
     * existing detail activity in the task forward instead of stacking a new one.
     */
    private void openDetail(final String packName, final View view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(HomeActivity.this, ProductDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("extra.key.package.name", packName);
                intent.putExtra("download.page.path", String.valueOf(StatisticsConstants.PAGE_HOME_WINDOW_ICON));
                startActivity(intent);
            }
        }, 100);
    }

    /**
     * Same delayed launch for a topic, passing the topic object and its title.
     */
    private void openTopic(final TopicInfo obj, final View view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(HomeActivity.this, TopicDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("topic", obj);
                intent.putExtra("intent_title", obj.getTitle());
                intent.putExtra("download.page.path", String.valueOf(StatisticsConstants.PAGE_HOME_WINDOW_ICON));
                startActivity(intent);
            }
        }, 100);
    }

    /**
     * Opens the banner's URL with whatever app handles ACTION_VIEW, after the same 100 ms delay.
     */
    private void openWebView(WebViewInfo obj, final View view) {
        final String url = obj.getUrl();
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }, 100);
    }

    /**
     * Stops with a toast when the campaign's end time has passed; an end time that does not parse
     * to a date is treated as still running. The win state then picks the page: 0 opens the
     * campaign list, 1 opens the win page, 2 only shows a toast, and any other value does nothing.
     */
    private void openCampagin(final CampaignInfo cInfo, final View view) {
        Date date = Utils.stringToDate(cInfo.getEndTime());
        if (date != null && date.getTime() < System.currentTimeMillis()) {
            Utils.makeEventToast(this, getString(R.string.campaign_over), false);
            return;
        }

        switch (cInfo.getIswin()) {
            case 0:
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(HomeActivity.this, CampaignListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("campagin.detail", cInfo);
                        Bundle bundle = new Bundle();
                        Utils.copyCampaignToBundle(bundle, cInfo);
                        intent.putExtra("campaign_bundle", bundle);
                        intent.putExtra("intent_title", cInfo.getName());
                        intent.putExtra("download.page.path", String.valueOf(StatisticsConstants.PAGE_HOME_WINDOW_ICON));
                        startActivity(intent);
                    }
                }, 100);

                break;
            case 1:
                // The win page gets the default campaign title and no download-path extra, unlike
                // the list page.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(HomeActivity.this, CampaignWinActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("campagin.detail", cInfo);
                        Bundle bundle = new Bundle();
                        Utils.copyCampaignToBundle(bundle, cInfo);
                        intent.putExtra("campaign_bundle", bundle);
                        intent.putExtra("intent_title", getResources().getString(R.string.campaign_name_default));
                        startActivity(intent);
                    }
                }, 100);
                break;
            case 2:
                Utils.makeEventToast(this, getString(R.string.campaign_user_prompts), false);
                break;
        }
    }

    protected void getAsyncBitMap(ImageView imageView, String uri) {
        // An empty or null uri leaves the image view untouched.
        if (!android.text.TextUtils.isEmpty(uri)) {
            ImageUtils.download(this, uri, imageView, 0, 0);
        }
    }

    /**
     * Posts the switch to the given view's message queue, so it runs after the radio group
     * finishes its check, including checks made in onCreate before the first layout.
     */
    private void changeView(final View view, final Class clazz) {
        view.post(new Runnable() {
            @Override
            public void run() {
                mUiManager.changeView(clazz);
            }
        });

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the managed dialogs. Activity caches each dialog by id after the first showDialog, so
     * the update dialogs call removeDialog when a button is pressed, which rebuilds them with
     * fresh version text the next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        final String version;
        String desc;
        String opt_desc;

        switch (id) {
            // Forced download dialog. "Exit" and cancelling with back both broadcast FORCE_EXIT,
            // so the only way to keep using the app is to download.
            case DIALOG_FORCE_UPDATE:
                version = mSession.getUpdateVersionName();
                desc = mSession.getUpdateVersionDesc();
                if (!TextUtils.isEmpty(desc)) {
                    desc = desc.replace("\r", "");
                }
                // The prompt takes the new version name, followed by the release notes with
                // carriage returns removed.
                opt_desc = getString(R.string.update_prompt_stronger, version) + desc;
                dialog = new AlertDialogS.Builder(this)
                        .setIcon(R.drawable.ic_dialog_info)
                        .setTitle(R.string.find_new_version)
                        .setMessage(opt_desc)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                HomeActivity.this.sendBroadcast(new Intent("com.galnovio.gfan.broadcast.DOWNLOAD"));
                                HomeActivity.this.removeDialog(id);
                            }
                        })
                        .setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                HomeActivity.this.sendBroadcast(new Intent("com.galnovio.gfan.broadcast.FORCE_EXIT"));
                                HomeActivity.this.removeDialog(id);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                HomeActivity.this.sendBroadcast(new Intent("com.galnovio.gfan.broadcast.FORCE_EXIT"));
                            }
                        }).create();
                break;

            // Optional install of an apk that is already downloaded. "Next time" sends the no-op
            // NOTHING broadcast.
            case DIALOG_OPT_UPDATE_INSTALL:
                version = mSession.getUpdateVersionName();
                desc = mSession.getUpdateVersionDesc();
                if (!TextUtils.isEmpty(desc)) {
                    desc = desc.replace("\r", "");
                }
                opt_desc = getString(R.string.update_prompt, version) + desc;
                dialog = new AlertDialogS.Builder(this)
                        .setIcon(R.drawable.ic_dialog_info)
                        .setTitle(R.string.find_new_version)
                        .setMessage(opt_desc)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                HomeActivity.this.sendBroadcast(new Intent("com.galnovio.gfan.broadcast.UPDATE_INSTALL"));
                                HomeActivity.this.removeDialog(id);
                            }
                        })
                        .setNegativeButton(R.string.btn_next_time, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                HomeActivity.this.sendBroadcast(new Intent("com.galnovio.gfan.broadcast.NOTHING"));
                                HomeActivity.this.removeDialog(id);
                            }
                        }).create();
                break;
            // Forced install of an already downloaded apk. As with the forced download, exit and
            // cancel both leave the app.
            case DIALOG_FORCE_UPDATE_INSTALL:
                version = mSession.getUpdateVersionName();
                desc = mSession.getUpdateVersionDesc();
                if (!TextUtils.isEmpty(desc)) {
                    desc = desc.replace("\r", "");
                }
                opt_desc = getString(R.string.update_prompt_stronger, version) + desc;
                dialog = new AlertDialogS.Builder(this)
                        .setIcon(R.drawable.ic_dialog_info)
                        .setTitle(R.string.find_new_version)
                        .setMessage(opt_desc)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                HomeActivity.this.sendBroadcast(new Intent("com.galnovio.gfan.broadcast.UPDATE_INSTALL"));
                                HomeActivity.this.removeDialog(id);
                            }
                        })
                        .setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                HomeActivity.this.sendBroadcast(new Intent("com.galnovio.gfan.broadcast.FORCE_EXIT"));
                                HomeActivity.this.removeDialog(id);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                HomeActivity.this.sendBroadcast(new Intent("com.galnovio.gfan.broadcast.FORCE_EXIT"));
                            }
                        }).create();
                break;
            // Optional download. "Next time" sends REMIND_LATTER, which may still download
            // silently on Wi-Fi.
            case DIALOG_OPT_UPDATE:
                version = mSession.getUpdateVersionName();
                desc = mSession.getUpdateVersionDesc();
                if (!TextUtils.isEmpty(desc)) {
                    desc = desc.replace("\r", "");
                }
                opt_desc = getString(R.string.update_prompt, version) + desc;
                dialog = new AlertDialogS.Builder(this)
                        .setIcon(R.drawable.ic_dialog_info)
                        .setTitle(R.string.find_new_version)
                        .setMessage(opt_desc)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                HomeActivity.this.sendBroadcast(new Intent("com.galnovio.gfan.broadcast.DOWNLOAD_OPT"));
                                HomeActivity.this.removeDialog(id);
                            }
                        })
                        .setNegativeButton(R.string.btn_next_time, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                HomeActivity.this.sendBroadcast(new Intent("com.galnovio.gfan.broadcast.REMIND_LATTER"));
                                HomeActivity.this.removeDialog(id);
                            }
                        }).create();
                break;
            case DIALOG_AUTO_CRAETE_ACCOUNT:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.auto_create_account));
                break;
            case DIALOG_EXIT:
                // Exit confirmation. Cancel dismisses it and ignores the IllegalArgumentException
                // dismissDialog throws for a dialog that was never shown.
                dialog = new AlertDialogS.Builder(this)
                        .setIcon(R.drawable.ic_dialog_info)
                        .setTitle(getString(R.string.exit_gmarket))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                exit();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    dismissDialog(id);
                                } catch (IllegalArgumentException e) {
                                }
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Stores the offered version in the Session, then picks a dialog. If the apk already in
     * private storage has the same version code and name, it offers install (level 2 forced, level
     * 1 optional, any other level no dialog) and stops there. Otherwise level 2, or the current
     * version appearing in the force list, shows the forced download, and level 1 the optional
     * one.
     */
    private void handleUpdate(UpdateInfo info) {
        if (mSession == null || info == null) {
            return;
        }
        int updateLevel = info.getUpdageLevel();
        Utils.E(TAG + "handleUpdate  updateLevel:" + updateLevel);
        Utils.E(TAG + "handleUpdate  getVersionCode:" + info.getVersionCode());
        Utils.E(TAG + "handleUpdate  getVersionName:" + info.getVersionName());

        mSession.setUpdateInfo(info.getVersionName(), info.getVersionCode(), info.getDescription(),
                info.getApkUrl(), updateLevel);

        File apkFile = new File(this.getFilesDir(), "星河商店" + ".apk");

        if (apkFile.exists()) {
            HashMap map = Utils.getApkInfo(this, apkFile);
            if (map != null) {
                Utils.E(TAG + "handleUpdate  apk!=null   versionCode:" + map.get("version_code") + "    " +
                        "versionName:" + map.get("version_name"));
            }
            // The stored code is compared as a boxed Integer, so the match needs the map to hold
            // the code as an Integer and the name to be equal as well.
            if (map != null && Integer.valueOf(info.getVersionCode()).equals(map.get("version_code"))
                    && info.getVersionName().equals(map.get("version_name"))) {
                Utils.E(TAG + "handleUpdate  YES:");
                if (2 == updateLevel) {
                    showDialog(DIALOG_FORCE_UPDATE_INSTALL);
                } else if (1 == updateLevel) {
                    showDialog(DIALOG_OPT_UPDATE_INSTALL);
                }
                return;
            }
        }
        // The force list can make an update forced whatever its level, e.g. level 0 with force
        // list "12,13" on installed version 13 shows DIALOG_FORCE_UPDATE.
        if (2 == updateLevel ||
                checkForceUpdate(info)) {
            showDialog(DIALOG_FORCE_UPDATE);
        } else if (1 == updateLevel) {
            showDialog(DIALOG_OPT_UPDATE);
        }
    }

    /**
     * Returns true when the installed version code appears in the comma-separated force list.
     * Entries are compared as exact strings with no trimming, so "12, 13" does not match 13
     * because of the space. An empty or null list returns false.
     */
    private boolean checkForceUpdate(UpdateInfo info) {
        String forceUpdates = info.getForceUpdates();
        if (!TextUtils.isEmpty(forceUpdates)) {
            String[] vcodes = forceUpdates.split(",");
            if (vcodes != null) {
                String versionCode = String.valueOf(mSession.getVersionCode());
                for (int i = 0; i < vcodes.length; i++) {
                    if (versionCode.equals(vcodes[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Reports the exit with the session length in milliseconds, uploads the stored app list for
     * logged-in users, and clears mIsInApp so the next launch checks for updates again. After
     * doExit has nulled the Session, calling this again does nothing.
     */
    public void exit() {
        if (mSession != null) {
            System.gc();
            MarketAPI.ClientEventReport(this, StatisticsConstants.PAGE_HOME, StatisticsConstants.EVENT_GFAN_EXIT, this, System.currentTimeMillis() - mSession.getEnterTime());
            Utils.trackEvent(this, getString(R.string.app_name), "退出");
            if (mSession.isLogin()) {
                MarketAPI.putStoreAppList(this, null, mSession.getStoreApps());
            }
            mSession.mIsInApp = false;
            backgroundOrExit();
        }
    }

    /**
     * Pending downloads or installs keep the process alive by moving the whole task to the
     * background. Only with neither does it tear everything down.
     */
    private void backgroundOrExit() {
        if (mSession != null && mSession.hasDownloadTask()) {
            moveTaskToBack(true);
        } else if (mSession != null && mSession.getIngInstallPackageNames().size() > 0) {
            moveTaskToBack(true);
        } else {
            doExit();
        }

    }

    /**
     * Full shutdown in this order: record the login time, clear response and file caches, tell
     * DownloadService to clear, close the shared HTTP client, cancel all notifications, stop the
     * install service, drop and close the Session, clear images. Any exception skips the remaining
     * steps, but the finally block still finishes the activity.
     */
    private void doExit() {
        try {
            Context context = this.getApplicationContext();
            mSession.setUserLastLoginTime(System.currentTimeMillis());
            ResponseCacheManager.getInstance().clear();
            CacheManager cm = CacheManager.getInstance(context);
            cm.clearExpiredFile(context);
            cm.clearFromMemory(context);
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("clear", 1);
            startService(intent);

            HttpClientFactory.get().close();

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancelAll();

            stopService(new Intent(HomeActivity.this, InstallService.class));

            if (mSession != null) {
                mSession.deleteObservers();
                mSession.close();
                mSession = null;
            }
            ImageUtils.clear();
            finish();
        } catch (Exception e) {
        } finally {
            finish();
        }
    }

    /**
     * Releases the splash bitmap, the UI manager's views and image caches, and stops observing the
     * Session when it still exists.
     */
    @Override
    protected void onDestroy() {
        Utils.E("HomeActivity:   onDestroy");
        if (mAdertImage != null && !mAdertImage.isRecycled()) {
            mAdertImage.recycle();
            mAdertImage = null;
        }
        HomeUiManager.getInstance().clean();
        ImageUtils.clear();
        if (mSession != null) {
            mSession.deleteObserver(this);
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from any started activity, whatever the request code, exits the app.
        if (resultCode == RESULT_OK) {
            exit();
        }
    }

    /**
     * Always consumes back. An open second guide closes first. When the forum view's web page can
     * go back, the key is consumed with no further action here; otherwise the UI manager handles
     * going back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (rl_guide2 != null && rl_guide2.getVisibility() == View.VISIBLE) {
                rl_guide2.setVisibility(View.GONE);
            } else if (!isGfanForum() || !isForumWebviewCanGoBack()) {
                HomeUiManager.getInstance().handlerViewGoBack();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isGfanForum() {
        if (mUiManager.getCurrentView() == null) {
            return false;
        }
        // Compares the current view's page code with the forum page code.
        return mUiManager.getCurrentView().getCode() == StatisticsConstants.PAGE_HOME_GFAN_FORUM;
    }

    /**
     * True only when the current view is a fragment-based home view holding a forum fragment whose
     * page can go back.
     */
    private boolean isForumWebviewCanGoBack() {
        BaseView baseView = HomeUiManager.getInstance().getCurrentView();
        if (baseView instanceof AbsFragmentHomeView) {
            GfanForumFragment f = ((AbsFragmentHomeView) baseView).getGfanForumFragment();
            if (f != null) {
                return f.canGoBack();
            }
        }
        return false;
    }

    // 注册各种广播接口
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, filter);

        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("com.galnovio.gfan.broadcast.FORCE_EXIT");
        filter1.addAction("com.galnovio.gfan.broadcast.REMIND_LATTER");
        filter1.addAction("com.galnovio.gfan.broadcast.DOWNLOAD_OPT");
        filter1.addAction("com.galnovio.gfan.broadcast.DOWNLOAD");
        filter1.addAction("com.galnovio.gfan.broadcast.UPDATE_INSTALL");
        filter1.addAction("com.galnovio.gfan.broadcast.NOTHING");
        registerReceiver(mUpdateReceiver, filter1);
    }

    /**
     * No-argument overload beside Activity's unregisterReceiver(receiver). Calling it without a
     * matching registration would throw, so it must stay paired with registerReceivers.
     */
    private void unregisterReceiver() {
        unregisterReceiver(mNetworkReceiver);
        unregisterReceiver(mUpdateReceiver);
    }

    /**
     * Dispatches API results by request type and drops them once the activity is finishing.
     * Feature-flag answers use "1" for enabled.
     */
    @Override
    public void onSuccess(int requestType, Object result) {
        if (isFinishing()) {
            return;
        }
        if (requestType == 13) {
            // Type 13 carries the update description handled by handleUpdate.
            handleUpdate((UpdateInfo) result);
        } else if (requestType == 14) {
            // Type 14 ignores its result and builds the upgrade notification on a worker thread
            // from Session data.
            new Thread(){
                @Override
                public void run() {
                    checkUpdateAppsNotification();
                }
            }.start();
        } else if (requestType == 54) {
            // Type 54 leads to leaving the app on success and on error alike.
            backgroundOrExit();
        } else if (requestType == 64) {
            // A missing answer counts as enabled. Disabled hides the game button and drops the
            // reference, so later visibility changes skip it.
            boolean enable = result == null || "1".equals((String) result);
            Session.get(this).setH5GameEnable(enable);
            if (!enable) {
                game_play.setVisibility(View.GONE);
                game_play = null;
            }
        } else if (requestType == 63) {
            // The book feature also defaults to enabled when the answer is null.
            if (result == null) {
                Session.get(this).setBookEnable(true);
            } else {
                boolean enable = "1".equals((String) result);
                Session.get(this).setBookEnable(enable);
            }
        } else if (requestType == 58) {
            if (result == null) {
                Session.get(this).setAnnexEnble(true);
            }
            boolean enable = "1".equals((String) result);
            Session.get(this).setAnnexEnble(enable);
        } else if (requestType == 61) {
            ArrayList<ApkInfo> app_list = null;
            if (result != null) {
                app_list = (ArrayList<ApkInfo>) ((HashMap<String, Object>) result).get("product_list");
            }
            // Type 61 only marks the floating window's recommendation cache as filled.
            mSession.setFloatWindowCache(true);
        } else if (requestType == 62) {
            setHomeWindow(result);
        } else if (65 == requestType) {
            // A Boolean true needs nothing more; false, or any non-Boolean result, triggers a
            // credential login.
            if (result instanceof Boolean) {
                boolean ac = !(Boolean) result;
                if (ac) {
                    autoLogin();
                }
            } else if (!(result instanceof Boolean)) {
                autoLogin();
            }
        } else if (0 == requestType) {
            // For an existing login only the new token is stored. Otherwise this answers the
            // one-key login from the game button: show success, store the token, close the
            // progress dialog, remember the login, open the game and re-enable the button.
            if (mSession.isLogin()) {
                HashMap<String, String> map = (HashMap<String, String>) result;
                mSession.setUserToken(map.get("token"));
            } else {
                Utils.makeEventToast(HomeActivity.this, getString(R.string.auto_create_account_success), false);
                HashMap<String, String> map = (HashMap<String, String>) result;
                mSession.setUserToken(map.get("token"));
                dismissDialog(DIALOG_AUTO_CRAETE_ACCOUNT);
                isAutoLogin = true;
                enterH5Game();
                game_play.setClickable(true);
            }
        } else if (1 == requestType) {
            // Type 1 finishes the one-key flow the same way as the not-logged-in branch of type 0.
            Utils.makeEventToast(HomeActivity.this, getString(R.string.auto_create_account_success), false);
            HashMap<String, String> map = (HashMap<String, String>) result;
            mSession.setUserToken(map.get("token"));
            dismissDialog(DIALOG_AUTO_CRAETE_ACCOUNT);
            isAutoLogin = true;
            enterH5Game();
            game_play.setClickable(true);
        }
    }

    /**
     * Dispatches failures. Unlisted types are ignored, and several cases run on into the next one,
     * as the existing comments note.
     */
    @Override
    public void onError(int requestType, int errorCode, Object result) {

        switch (requestType) {
            case 54:
                // After deciding whether to leave, type 54 also runs into the next case, which
                // marks the annex feature enabled.
                backgroundOrExit();
                // 继续向下执行
            case 58:
                // On error the annex feature defaults to enabled.
                Session.get(this).setAnnexEnble(true);
                return;
            case 63:
                Session.get(this).setBookEnable(true);
                return;
            case 64:
                // Keeps the game button when the stored flag still enables it. initH5GameBtn does
                // nothing if the button is already inflated.
                if (mSession.getH5GameEnable()) {
                    initH5GameBtn();
                }
                return;
            case 1:
                // A failed registration re-enables the button and closes the progress dialog. A
                // timeout gets a different message from other errors.
                game_play.setClickable(true);
                dismissDialog(DIALOG_AUTO_CRAETE_ACCOUNT);
                Utils.makeEventToast(HomeActivity.this, getString(errorCode != ApiAsyncTask.TIMEOUT_ERROR
                        ? R.string.auto_register_login_error
                        : R.string.auto_create_account_error), true);
                return;
            case 65:
                // A failed token check falls back to a credential login, then runs into the type 0
                // handling below.
                autoLogin();
                // 继续向下执行
            case 0:
                if (!mSession.isLogin()) {
                    // While not logged in, error 211 turns the one-key login into a registration
                    // with the same derived name and password plus a generated mail address. Any
                    // other code ends the flow with an error toast.
                    if (errorCode == 211) {
                        MarketAPI.register(this, this, getOnekeyName(this), getPwdByIMEI(this), randomMail(), true);
                        return;
                    } else {
                        game_play.setClickable(true);
                        Utils.makeEventToast(HomeActivity.this, getString(R.string.auto_create_account_error), true);
                        dismissDialog(DIALOG_AUTO_CRAETE_ACCOUNT);
                        return;
                    }
                }
                return;
        }
    }

    /**
     * Builds a throwaway mail address from the current time in milliseconds plus a rounded random
     * value from 0 to 10, e.g. time 1000 and random 6.6 give "1007" before the domain.
     */
    public static String randomMail() {
        Date date = new Date();
        long time = date.getTime();
        double random = Math.random() * 10;
        return (time + Math.round(random)) + "@mail.example";
    }

    @Override
    protected void onResume() {
        // Tells the analytics agent the page resumed, before the framework's onResume.
        TCAgent.onResume(this);
        super.onResume();
    }

    /**
     * Registers receivers, forwards the start to the current content view and reports the home
     * start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Utils.E(TAG + "   onStart");
        registerReceivers();

        if (mUiManager.getCurrentView() != null) {
            mUiManager.getCurrentView().onStart();
        }
        MarketAPI.ClientEventReport(HomeActivity.this, StatisticsConstants.PAGE_HOME, StatisticsConstants.EVENT_GFAN_HOME_START, null);
    }

    /**
     * Mirrors onStart in reverse: pauses analytics and unregisters receivers before the
     * framework's onStop, then forwards the stop to the current view.
     */
    @Override
    protected void onStop() {
        TCAgent.onPause(this);
        Utils.E(TAG + "   onStop");
        unregisterReceiver();
        super.onStop();
        if (mUiManager != null && mUiManager.getCurrentView() != null) {
            mUiManager.getCurrentView().onStop();
        }
    }

    /**
     * Session notifications carrying Integer 0 refresh the upgrade badge from the Session's
     * current upgrade count. Other values and types are ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof Integer) {
            int count = (Integer) data;
            if (count == 0) {
                HomeTopManager.getInstance().setUpdateNum(mSession.getUpgradeNumber());
            }
        }
    }

    /**
     * Shows the campaign entrance only with network. setHomeWindow later refines this from the
     * banner answer.
     */
    private void initBtnCamEntrance() {
        if (Utils.isNetworkAvailable(this)) {
            btnCamEntrance.setVisibility(View.VISIBLE);
        } else {
            btnCamEntrance.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only while the Session marks a first login. After the splash it starts the guide chain,
     * which ends in initData through createShortcut. Without the splash it calls initData
     * directly, so the guides never appear for launches that skip the splash.
     */
    private void initFristLogin(boolean isSplash) {
        if (mSession != null) {
            if (mSession.isFirstLogin() && isSplash) {
                showGuide1();
            } else if (mSession.isFirstLogin() && !isSplash) {
                initData();
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's position in the layout while other tabs are
     * shown.
     */
    private void setGamePlayVisible(boolean on) {
        if (game_play != null) {
            game_play.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Uses only the first banner for the campaign entrance: loads its logo, wires its click, and
     * shows it only on the boutique tab. An empty list hides the entrance; a null result leaves it
     * as it is.
     */
    private void setHomeWindow(Object data) {
        if (data != null) {
            List<Banner> banners = (List<Banner>) data;
            if (!banners.isEmpty()) {
                final Banner banner = banners.get(0);
                String imageUrl = getBannerUrl(banner);
                getAsyncBitMap(btnCamEntrance, imageUrl);
                btnCamEntrance.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickBanner(banner, v);
                    }
                });
                if (mRadioGroup.getCheckedRadioButtonId() == R.id.boutique) {
                    btnCamEntrance.setVisibility(View.VISIBLE);
                } else {
                    btnCamEntrance.setVisibility(View.GONE);
                }
            } else {
                btnCamEntrance.setVisibility(View.GONE);
            }
        }
    }

    private String getBannerUrl(Banner banner) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Object tempObj = banner.getObject();
        if (tempObj instanceof CampaignInfo) {
            CampaignInfo info = (CampaignInfo) tempObj;
            map.put(info.getId(), info);
        }
        // Returns the banner's logo URL whatever the object type.
        return banner.getLogo();
    }

    /**
     * Opens the banner's target by object type and reports the click with the current view's page
     * code, the banner's position and the target id. The id stays empty for unknown types.
     */
    public void onClickBanner(Banner banner, View v) {
        Object tempObj = banner.getObject();
        String id = "";
        if (tempObj instanceof ApkInfo) {
            id = ((ApkInfo) tempObj).getId();
            openDetail(((ApkInfo) tempObj).getPkgname(), v);
        } else if (tempObj instanceof TopicInfo) {
            id = ((TopicInfo) tempObj).getId();
            openTopic((TopicInfo) tempObj, v);
        } else if (tempObj instanceof CampaignInfo) {
            id = ((CampaignInfo) tempObj).getId();
            openCampagin((CampaignInfo) tempObj, v);
        } else if (tempObj instanceof WebViewInfo) {
            id = ((WebViewInfo) tempObj).getId();
            openWebView((WebViewInfo) tempObj, v);
        }
        MarketAPI.ClientEventReport(this, mUiManager.getCode(), StatisticsConstants.EVENT_HOME_WINDOW_ICON_CLICK, null
                , banner.getId(), banner.getmBannertype(), banner.getPosition(), id);
    }

    /**
     * Initialises the whitelist and clears the first-login flag, so the guides are not shown on
     * later launches.
     */
    private void initData() {
        Utils.initWhiteList(this);
        mSession.setFirstLogin(false);
    }

    /**
     * Shows the first guide as a three-page ViewPager of full-screen images. The last page adds a
     * button that removes the guide, recycles the images and opens the second guide. The indicator
     * dots are hidden on the last page.
     */
    private void showGuide1() {
        int[] imgids = new int[]{R.drawable.guide1_iv1, R.drawable.guide1_iv2, R.drawable.guide1_iv3};
        ((ViewStub) findViewById(R.id.vs_guide1)).inflate();
        final RelativeLayout rl_guide1 = (RelativeLayout) findViewById(R.id.rl_guide1);
        final int len = imgids.length;
        ViewPager vp = (ViewPager) findViewById(R.id.vp_guide1);
        final Bitmap[] bitmaps = new Bitmap[len];
        final List<View> views = new ArrayList<View>();
        final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.guide_indicator_container);
        for (int i = 0; i < len; i++) {
            RelativeLayout rl = new RelativeLayout(this);
            android.view.ViewGroup.LayoutParams params1 = new android.view.ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rl.setLayoutParams(params1);
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
            iv.setBackgroundColor(Color.TRANSPARENT);
            // Each page image is kept in bitmaps so the close button can recycle all of them.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), imgids[i]);
            iv.setImageBitmap(bmp);
            bitmaps[i] = bmp;
            rl.addView(iv, params2);
            if (i == len - 1) {
                Button button = new Button(this);
                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params3.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.guide_btn_marin_bottom));
                button.setBackgroundResource(R.drawable.guide_btn);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rl_guide1.removeAllViews();
                        rl_guide1.setVisibility(View.GONE);
                        //增加显式回收
                        rl_guide1.post(new Runnable() {
                            @Override
                            public void run() {
                                for (Bitmap bmp : bitmaps) {
                                    bmp.recycle();
                                }
                                System.gc();
                            }
                        });

                        showGuide2();

                    }
                });
                rl.addView(button, params3);
            }
            views.add(rl);
        }
        // Serves the prebuilt page views directly, so each page object is the view itself and the
        // identity check in isViewFromObject is enough.
        vp.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(views.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(views.get(position));
                return views.get(position);
            }
        });

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        display.getWidth();

        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                int count = viewGroup.getChildCount();
                // Position 2 is the last of the three pages, where the close button replaces the
                // dots. Other positions highlight only the dot at their index.
                if (position == 2) {
                    viewGroup.setVisibility(View.INVISIBLE);
                } else {
                    viewGroup.setVisibility(View.VISIBLE);
                    for (int i = 0; i < count; i++) {
                        ((ImageView) viewGroup.getChildAt(i)).setImageResource(position == i ? R.drawable
                                .guide_indicator_selected : R.drawable.guide_indicator);
                    }
                }

            }
        });

    }

    /**
     * Shows the second guide. A tap anywhere closes it; its button starts the game monitor, closes
     * it, confirms with a toast and reports. Shortcut creation starts at once, while this guide is
     * still showing.
     */
    private void showGuide2() {
        ((ViewStub) findViewById(R.id.vs_guide2)).inflate();
        rl_guide2 = (RelativeLayout) findViewById(R.id.rl_guide2);
        rl_guide2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_guide2.removeAllViews();
                rl_guide2.setVisibility(View.GONE);
            }
        });

        Button bt_game = (Button) findViewById(R.id.bt_guide2);
        bt_game.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_guide2.removeAllViews();
                Utils.startGameMonitor(HomeActivity.this);
                rl_guide2.setVisibility(View.GONE);
                Toast.makeText(HomeActivity.this, "开启游戏加速成功", Toast.LENGTH_SHORT).show();
                MarketAPI.ClientEventReport(HomeActivity.this, StatisticsConstants.PAGE_HOME, StatisticsConstants.EVENT_GAME_SPEED_START, null);
            }
        });

        createShortcut();
    }

    /**
     * Asks before adding the main launcher icon but adds the search shortcut without asking, each
     * only when missing. It then clears the first-run state through initData.
     */
    private void createShortcut() {
        if (!Utils.hasShortcut(this, getResources().getString(R.string.app_name))) {
            createDesktopIcon();
        }
        if (!Utils.hasShortcut(this, getResources().getString(R.string.shortcut_search))) {
            Utils.createDesktopIcon(this, getResources().getString(R.string.shortcut_search),
                    R.drawable.yingyongss, HomeActivity.class);
        }
        initData();
    }

    /**
     * Yes/no dialog for the launcher icon; "no" leaves everything unchanged.
     */
    private void createDesktopIcon() {
        DialogUtil.YesNoDialogListener listener = new DialogUtil.YesNoDialogListener() {
            @Override
            public void onYesDialog(int dialogCode) {
                Utils.createDesktopIcon(HomeActivity.this,
                        HomeActivity.this.getResources().getString(R.string.app_name),
                        R.drawable.app_icon, HomeActivity.class);
            }

            @Override
            public void onNoDialog(int dialogCode) {
            }
        };
        DialogUtil.createYesNoDialog(this, 18, getString(R.string.dialog_createDesktopIcon),
                listener).show();
    }

    /**
     * Runs on the worker thread started for request type 14. It posts only when upgrade
     * notifications are enabled and at least one upgrade exists. A tap relaunches this activity
     * with the update navigation code, which floatGoto turns into the app manager page.
     */
    private void checkUpdateAppsNotification() {
        if (mSession.isNotificationUpdateApps() && mSession.getUpgradeNumber() > 0) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification();
            notification.defaults = Notification.DEFAULT_LIGHTS;
            notification.icon = R.drawable.app_icon;
            notification.tickerText = getString(R.string.notification_update_info, mSession.getUpgradeNumber());
            notification.when = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setClass(this, HomeActivity.class);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra(FloatWindowRecommandView.FLOAT_NAVIGATION, StatisticsConstants.EVENT_DESKTOP_NOTIFACATION_UPDATA_CLICK);
            // NEW_TASK with CLEAR_TOP makes the pending intent usable from outside an activity and
            // removes activities above this one in its task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Enumeration<UpgradeInfo> list = mSession.getUpdateList().elements();
            StringBuilder message = new StringBuilder();
            while (list.hasMoreElements()) {
                message.append(list.nextElement().name).append("、");
            }
            // Names are joined with '、' and the trailing separator is cut off, e.g. "A、B、" becomes
            // "A、B". With no names the notification is not posted, and FLAG_AUTO_CANCEL removes it
            // once tapped.
            if (!TextUtils.isEmpty(message) && message.toString().contains("、")) {
                notification.setLatestEventInfo(getApplicationContext(),
                        getString(R.string.notification_update_info, mSession.getUpgradeNumber()),
                        message.toString().substring(0, message.toString().lastIndexOf("、")), pendingIntent);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                nm.notify(R.drawable.notification_icon, notification);
            }
        }

    }
}
