/*
 * Robolectric tests that drive the store's home screen as a user would. Each test launches it with
 * the launcher intent and advances the paused main looper past the splash. Most then walk the
 * guide pages and shortcut dialog through home(), and go on to tap sections, tabs, the top bar,
 * the menu and the exit dialogs. page(), tap() and first() find views the way a finger would.
 * started() pops the next intent queued on an activity's shadow, so each tap that starts a screen
 * must be checked before the next one, in the same order. Dialogs are read through
 * ShadowDialog.getLatestDialog, so each must be inspected right after it appears.
 */
package com.galnovio.gfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.galnovio.gfan.ui.HomeUiManager;
import com.galnovio.gfan.ui.activity.AppManagerActivity;
import com.galnovio.gfan.ui.activity.CampaignListActivity;
import com.galnovio.gfan.ui.activity.CardActivity;
import com.galnovio.gfan.ui.activity.CategoryActivity;
import com.galnovio.gfan.ui.activity.FavoriteActivity;
import com.galnovio.gfan.ui.activity.FeedBackActivity;
import com.galnovio.gfan.ui.activity.Gfan_Book_Activity;
import com.galnovio.gfan.ui.activity.GfanForumActivity;
import com.galnovio.gfan.ui.activity.HomeActivity;
import com.galnovio.gfan.ui.activity.HomeCampaignActivity;
import com.galnovio.gfan.ui.activity.HomeSubjectActivity;
import com.galnovio.gfan.ui.activity.LoginActivity;
import com.galnovio.gfan.ui.activity.MenuActivity;
import com.galnovio.gfan.ui.activity.PackageManagementActivity;
import com.galnovio.gfan.ui.activity.PreferenceActivity;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.activity.SearchActivity;
import com.galnovio.gfan.ui.widget.SpeedView;

import com.galnovio.gfan.vo.ApkInfo;
import com.galnovio.gfan.vo.Banner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/**
 * Home: start, the four sections, the top bar and menu, the exit. A phone
 * tall enough for the whole menu grid.
 */
@Config(qualifiers = "w360dp-h800dp")
public class HomeJobsTest extends AppTest {

    /** A user's fingers put the screen in touch mode (no list keeps a selected row). */
    @Before
    public void touchMode() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    /** The launcher's intent starts the home screen. */
    private static HomeActivity launch() {
        // The MAIN action with the LAUNCHER category mirrors a launcher tap, and setClass makes
        // the intent explicit so it resolves to HomeActivity.
        return start(HomeActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(context(), HomeActivity.class));
    }

    /** The splash's 5 s pass on the main looper's clock. */
    private static void pastSplash() {
        // idleFor runs every task due within that span. 5100 ms is 100 ms past the 5 s splash, so
        // a message delayed by exactly 5000 ms has surely run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
    }

    /** A new user's start: past the 5 s splash, through both guide pages, on the home screen. */
    private static HomeActivity home() {
        HomeActivity home = launch();
        pastSplash();
        ViewPager guide = home.findViewById(R.id.vp_guide1);
        // Jumps without animation to index 2, the last of the three guide pages, before looking
        // for the button that ends the first guide.
        guide.setCurrentItem(2, false);
        idle();
        first(guide, Button.class).performClick();
        idle();
        // The guide button raises the shortcut question as the latest dialog. Its left button
        // closes it so the second guide layout can take the next tap.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_left).performClick();
        home.findViewById(R.id.rl_guide2).performClick();
        idle();
        return home;
    }

    /** The shown page of the shown section's tab pager. */
    private static View page(HomeActivity home) {
        // HomeUiManager holds the shown section's view. The first ViewPager found depth-first in
        // that tree is the section's tab pager, and shown() picks its visible page.
        return shown(first((ViewGroup) HomeUiManager.getInstance().getCurrentView().getView(),
                ViewPager.class));
    }

    /** Taps tab i of the shown section. */
    private static void tab(int i) {
        // R.id.rg holds the section's tabs in order, so child i is tab i. The 300 ms settle lets
        // the page switch and its content load before any check.
        ViewGroup tabs = HomeUiManager.getInstance().getCurrentView().getView().findViewById(R.id.rg);
        tabs.getChildAt(i).performClick();
        settle(Duration.ofMillis(300));
    }

    private static boolean shows(View view, String... texts) {
        // Passes if, on some poll, every text is a substring of the view's combined text. For
        // example, shows(v, "A", "B") keeps failing while only A is present and passes once B
        // appears as well.
        return waitUntil(() -> {
            String shown = texts(view);
            for (String text : texts) {
                if (!shown.contains(text)) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Taps the shown text as a finger would: the nearest clickable view or list row takes it. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text + " is not shown", view);
        // Climbs until it reaches a clickable view or a direct child of an AdapterView. List rows
        // are usually not clickable themselves: their list handles the click.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.isClickable()) {
            view.performClick();
        } else {
            // A row is clicked through its list so the item-click listener gets the row's real
            // position and id, as a touch would give it.
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        // Runs the work the click posted, such as a started screen or a dialog, before the caller
        // checks for it.
        idle();
    }

    /**
     * Depth-first, pre-order search that never tests the root itself. A matching group is returned
     * before its children are searched, and null comes back when nothing matches.
     */
    private static <T extends View> T first(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = first((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // ViewPager lays pages side by side, so the shown page's left edge equals the pager's
            // scroll offset. A page of width W at index 1 starts at W, which is scrollX once that
            // page is shown.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        // Fails the test here, so callers never receive null.
        throw new AssertionError("no page shown");
    }

    private static Intent started(Activity activity) {
        // The 200 ms settle lets a start the click posted happen. getNextStartedActivity pops the
        // oldest queued intent, so consecutive calls each see one start.
        settle(Duration.ofMillis(200));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return intent;
    }

    private static void assertStarted(Activity activity, Class<?> type) {
        // Compares the component's class name, so the next started intent must be explicit.
        assertEquals(type.getName(), started(activity).getComponent().getClassName());
    }

    // ---------------------------------------------------------------- start

    @Test
    public void startShowsSplashThenGuideThenHomeWithItsSections() {
        HomeActivity home = launch();
        // Checked before the looper is idled, so the splash is still up.
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_splash).getVisibility());

        pastSplash();
        assertEquals(View.GONE, home.findViewById(R.id.rl_splash).getVisibility());
        ViewPager guide = home.findViewById(R.id.vp_guide1);
        // The first guide has exactly three pages.
        assertEquals(3, guide.getAdapter().getCount());
        guide.setCurrentItem(2, false);
        idle();
        first(guide, Button.class).performClick();
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.rl_guide1).getVisibility());
        Dialog shortcut = ShadowDialog.getLatestDialog();
        assertTrue(texts(shortcut.getWindow().getDecorView()).contains("是否在桌面创建星河商店的快捷方式？"));
        shortcut.findViewById(R.id.button_left).performClick();

        // Tapping the acceleration text inside the second guide raises the success toast and hides
        // that guide.
        tap(home.findViewById(R.id.rl_guide2), "开启游戏加速");
        assertEquals("开启游戏加速成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.findViewById(R.id.rl_guide2).getVisibility());
        assertTrue(shows(home.getWindow().getDecorView(), "精品", "应用", "游戏", "星河专区", "推荐", "云朵便签"));
        // Finishing the guides clears the session's first-login flag, so later starts skip them.
        assertFalse(Session.get(home).isFirstLogin());
    }

    /** An advert fetched on an earlier start: its image and its banner (the advertised app) in the files dir. */
    private static void storedAdvert() throws Exception {
        // Writes a 32×32 PNG as the advert image in the app's files dir.
        try (FileOutputStream out = new FileOutputStream(new File(context().getFilesDir(), "advert.png"))) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ApkInfo app = new ApkInfo();
        app.setId("1013");
        app.setPkgname("cn.example.swordshadow");
        Banner<ApkInfo> banner = new Banner<ApkInfo>();
        banner.setId("61");
        banner.setObject(app);
        // writeObject throws NotSerializableException unless Banner and the ApkInfo it holds are
        // Serializable.
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(context().getFilesDir(), "advert.obj")))) {
            out.writeObject(banner);
        }
    }

    @Test
    public void storedAdvertTapOpensTheAdvertisedApp() throws Exception {
        storedAdvert();
        HomeActivity home = launch();
        // The skip button appears only because an advert is stored.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ib_jump_advert).getVisibility());
        home.findViewById(R.id.iv_splash).performClick();
        Intent detail = started(home);
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The package-name extra carries the pkgname of the banner's app.
        assertEquals("cn.example.swordshadow", detail.getStringExtra("extra.key.package.name"));
        assertEquals(View.GONE, home.findViewById(R.id.rl_splash).getVisibility());
    }

    @Test
    public void storedAdvertSkipEndsTheSplashAtOnce() throws Exception {
        storedAdvert();
        HomeActivity home = launch();
        home.findViewById(R.id.ib_jump_advert).performClick();
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.rl_splash).getVisibility());
        assertTrue(home.findViewById(R.id.rl_guide1).isShown());
        // Skipping starts nothing: the started-activity queue is empty.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- featured

    @Test
    public void featuredShowsBannerGridAndEachTabsListFromTheServer() {
        HomeActivity home = home();
        assertTrue(shows(page(home), "云朵便签", "极光清理", "晴空天气"));
        // the grid shows its apps in pairs: the server's ten all show, 星际远征 too
        assertTrue(shows(page(home), "星际远征", "萤火手电筒"));
        View campaign = home.findViewById(R.id.btn_campaign_entrance);
        assertTrue(campaign.isShown());
        campaign.performClick();
        // This consumes the campaign intent, so the banner tap's intent is the next one in the
        // queue.
        assertStarted(home, CampaignListActivity.class);
        ViewPager banner = home.findViewById(R.id.common_banner_viewflow);
        // Taps the image of whichever banner page is shown, found through the same scroll-offset
        // rule.
        shown(banner).findViewById(R.id.banner_item_imageview).performClick();
        assertEquals("cn.example.swordshadow", started(home).getStringExtra("extra.key.package.name"));
        tap(page(home), "极光清理");
        Intent detail = started(home);
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The pid extra carries the app's id, 1002 for this entry in the server's data.
        assertEquals("1002", detail.getStringExtra("extra.key.pid"));

        tab(1);
        assertTrue(shows(page(home), "消消乐园", "剑影江湖"));
        tab(2);
        assertTrue(shows(page(home), "星际远征", "拾光相机"));
        tab(3);
        // Tab 3 is the must-have list with its install-all button.
        assertTrue(shows(page(home), "应用", "云朵便签", "极光清理", "一键下载全部必备应用"));
    }

    @Test
    public void mustHaveInstallAllQueuesEveryMustHaveAppAfterTheMobileDataConfirm() {
        HomeActivity home = home();
        tab(3);
        assertTrue(shows(page(home), "一键下载全部必备应用"));
        tap(page(home), "一键下载全部必备应用");
        Dialog mobile = ShadowDialog.getLatestDialog();
        assertTrue(texts(mobile.getWindow().getDecorView()).contains("当前为移动网络"));
        // The right button accepts downloading over mobile data.
        mobile.findViewById(R.id.button_right).performClick();

        // Queuing happens asynchronously, so the test waits for all six must-have packages to
        // appear in the session's downloading map.
        assertTrue(waitUntil(() -> Session.get(home).getDownloadingList().size() == 6));
        assertTrue(Session.get(home).getDownloadingList().keySet().containsAll(List.of("cn.example.cloudnotes",
                "cn.example.auroraclean", "cn.example.clearsky", "cn.example.joymusic", "cn.example.matchpark",
                "cn.example.joychess")));
        assertTrue(shows(page(home), "云朵便签", "等待"));
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forumTabLoadsTheForumAndHidesTheTopBar() {
        HomeActivity home = home();
        // Tab 4 is the forum. The 1000 ms settle covers the page switch and the WebView load.
        tab(4);
        settle(Duration.ofMillis(1000));
        assertEquals(View.GONE, home.findViewById(R.id.main_top).getVisibility());
        WebView forum = first((ViewGroup) page(home), WebView.class);
        // The WebView is opened on the token endpoint rather than straight on the forum.
        assertTrue(shadowOf(forum).getLastLoadedUrl().contains("/api/token/get.php?token="));
        tab(0);
        settle(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_top).getVisibility());
    }

    @Test
    public void withoutNetworkTheSectionShowsRetryWhichLoadsOnceBack() {
        // The network is cut before home() so the section's first load fails.
        noNetwork();
        HomeActivity home = home();
        assertTrue(shows(page(home), "网络不给力，请稍后再试", "重试"));

        // Restored as a mobile connection before Retry, so the reload can succeed.
        network(ConnectivityManager.TYPE_MOBILE);
        tap(page(home), "重试");
        assertTrue(shows(page(home), "云朵便签", "极光清理"));
    }

    // ---------------------------------------------------------------- apps and games

    @Test
    public void appsSectionShowsRecommendRankingCategoriesAndLocalPicks() {
        HomeActivity home = home();
        // home_rg holds the bottom section buttons, found by their labels.
        tap(home.findViewById(R.id.home_rg), "应用");
        assertTrue(shows(page(home), "编辑推荐", "晴空天气", "小鹿记账"));
        // The campaign entrance belongs to the featured section only.
        assertFalse(home.findViewById(R.id.btn_campaign_entrance).isShown());
        tap(page(home), "晴空天气");
        assertEquals("1004", started(home).getStringExtra("extra.key.pid"));

        tab(1);
        assertTrue(shows(page(home), "悦听音乐", "星空视频"));
        tab(2);
        assertTrue(shows(page(home), "系统工具", "影音娱乐", "生活服务", "学习阅读", "无广告", "小清新"));
        tap(page(home), "生活服务");
        Intent category = started(home);
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        // The category screen gets the tapped category's tag id as tagsId.
        assertEquals("103", category.getStringExtra("tagsId"));
        tab(3);
        assertTrue(shows(page(home), "出门前看一眼", "晴空天气"));
        tab(4);
        assertTrue(shows(page(home), "本周下载榜第一", "悦听音乐"));
    }

    @Test
    public void gamesSectionShowsItsOwnRecommendRankingCategoriesAndLocalPicks() {
        HomeActivity home = home();
        tap(home.findViewById(R.id.home_rg), "游戏");
        assertTrue(shows(page(home), "人气游戏", "消消乐园"));
        tab(1);
        assertTrue(shows(page(home), "消消乐园", "剑影江湖"));
        tab(2);
        assertTrue(shows(page(home), "休闲益智", "角色扮演", "棋牌桌游"));
        tab(3);
        assertTrue(shows(page(home), "停不下来的三消", "楚河汉界"));
        tap(page(home), "楚河汉界");
        assertEquals("1015", started(home).getStringExtra("extra.key.pid"));
        tab(4);
        assertTrue(shows(page(home), "星海征途", "星际远征"));
    }

    // ---------------------------------------------------------------- hub

    @Test
    public void hubTilesOpenTopicsCampaignsBooksAndCards() {
        HomeActivity home = home();
        tap(home.findViewById(R.id.home_rg), "星河专区");
        View hub = HomeUiManager.getInstance().getCurrentView().getView();
        assertTrue(shows(hub, "专题", "活动", "电子书", "礼包"));
        // The method reference binds to the new_iv view found at this moment, and waitUntil polls
        // until that marker is shown.
        assertTrue(waitUntil(hub.findViewById(R.id.new_iv)::isShown));
        tap(hub, "专题");
        assertStarted(home, HomeSubjectActivity.class);
        tap(hub, "活动");
        assertStarted(home, HomeCampaignActivity.class);
        tap(hub, "电子书");
        assertStarted(home, Gfan_Book_Activity.class);
        tap(hub, "礼包");
        assertStarted(home, CardActivity.class);
    }

    // ---------------------------------------------------------------- top bar and menu
    /** The top bar's menu button opens the menu for a result. */
    private static MenuActivity menu(HomeActivity home) {
        memory();
        home.findViewById(R.id.menu).performClick();
        // The menu is started for a result. Checking the request code confirms HomeActivity can
        // route the menu's result back to itself.
        ShadowActivity.IntentForResult menu = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(HomeActivity.REQUEST_CODE_MENU, menu.requestCode);
        // Robolectric only records the start, so the test builds MenuActivity itself from the
        // recorded intent.
        return start(MenuActivity.class, menu.intent);
    }

    @Test
    public void menuOpensFromTheTopBarAndEachItemStartsItsScreen() {
        HomeActivity home = home();
        MenuActivity menu = menu(home);
        View grid = menu.findViewById(R.id.gv_menu_manager);
        tap(grid, "下载管理");
        Intent downloads = started(menu);
        assertEquals(AppManagerActivity.class.getName(), downloads.getComponent().getClassName());
        // manager.key picks the manager's tab: 0 downloads, 1 installed, 2 updates.
        assertEquals(0, downloads.getIntExtra("manager.key", -1));
        tap(grid, "已安装");
        assertEquals(1, started(menu).getIntExtra("manager.key", -1));
        tap(grid, "可更新");
        assertEquals(2, started(menu).getIntExtra("manager.key", -1));
        tap(grid, "安装包管理");
        assertStarted(menu, PackageManagementActivity.class);
        tap(grid, "存卡箱");
        assertStarted(menu, CardActivity.class);
        tap(grid, "反馈");
        assertStarted(menu, FeedBackActivity.class);
        tap(grid, "设置");
        assertStarted(menu, PreferenceActivity.class);
        GridView items = (GridView) grid;
        // Clicks position 12 with id 12 directly through the grid rather than through tap().
        items.performItemClick(items.getChildAt(12), 12, 12); // the forum, last of the items
        assertStarted(menu, GfanForumActivity.class);
    }

    @Test
    public void speedGaugeEndsWithLittleMemoryFree() {
        memory(5);
        MenuActivity menu = start(MenuActivity.class);
        TextView advice = menu.findViewById(R.id.tv_go_speed);
        // The advice text is set asynchronously, so the test polls until it reads the slow-phone
        // prompt.
        assertTrue(waitUntil(() -> "手机运行缓慢，点此提速".contentEquals(advice.getText())));
        // the gauge made in code draws too
        SpeedView gauge = new SpeedView(menu);
        // Gives the gauge a 100×100 size so draw has bounds to work with.
        gauge.layout(0, 0, 100, 100);
        gauge.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void menuItemsForUsersAskToLogInFirst() {
        HomeActivity home = home();
        MenuActivity menu = menu(home);
        View grid = menu.findViewById(R.id.gv_menu_manager);
        // While logged out, each of these items queues a login screen. Each assertStarted pops one
        // intent, so the loop checks them one by one.
        for (String item : List.of("收藏夹", "充值", "修改密码")) {
            tap(grid, item);
            assertStarted(menu, LoginActivity.class);
        }
        tap(menu.findViewById(R.id.tv_user_name), "点击登录");
        // Starts the login screen from the intent the menu queued, so it runs with the extras the
        // menu passed.
        LoginActivity login = start(LoginActivity.class, started(menu));
        ((EditText) login.findViewById(R.id.et_gfan)).setText("xinghe");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // A successful login finishes the login screen.
        assertTrue(waitUntil(login::isFinishing));

        // Once logged in, the same item opens favorites instead of login.
        tap(grid, "收藏夹");
        assertStarted(menu, FavoriteActivity.class);
    }

    @Test
    public void topBarShowsTheUpdateCountAndOpensUpdatesAndSearch() {
        // Installs an old copy of cloudnotes, versionCode 1, which the update badge then counts as
        // the single update.
        PackageInfo old = new PackageInfo();
        old.packageName = "cn.example.cloudnotes";
        old.versionCode = 1;
        old.versionName = "1.0";
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = old.packageName;
        shadowOf(context().getPackageManager()).installPackage(old);
        Session.get(context()).close(); // the store starts after that install, in a new process
        HomeActivity home = home();
        TextView badge = home.findViewById(R.id.num);
        assertTrue(waitUntil(() -> badge.isShown() && "1".contentEquals(badge.getText())));

        home.findViewById(R.id.app_update).performClick();
        Intent updates = started(home);
        assertEquals(AppManagerActivity.class.getName(), updates.getComponent().getClassName());
        // Opens the manager on its updates tab, the same key value the menu uses.
        assertEquals(2, updates.getIntExtra("manager.key", -1));
        tap(home.findViewById(R.id.main_top), "搜索应用、游戏");
        assertStarted(home, SearchActivity.class);
    }

    @Test
    public void checkUpdateWithoutNetworkAsksToCheckTheNetwork() {
        // The network is cut only after the menu is open, so just the update check meets the
        // failure.
        MenuActivity menu = menu(home());
        noNetwork();
        tap(menu.findViewById(R.id.gv_menu_manager), "检查更新");
        assertTrue(waitUntil(() -> "请检查网络，稍后再试试~".equals(ShadowToast.getTextOfLatestToast())));
    }

    // ---------------------------------------------------------------- exit

    @Test
    public void backKeyAsksBeforeExitAndOkClosesTheStore() {
        HomeActivity home = home();
        back(home);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(texts(exit.getWindow().getDecorView()).contains("确定退出星河商店吗？"));
        // The left button cancels, so the store stays open.
        exit.findViewById(R.id.button_left).performClick();
        assertFalse(home.isFinishing());

        back(home);
        // The right button confirms the exit.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick();
        assertTrue(waitUntil(home::isFinishing));
    }

    @Test
    public void menuExitConfirmsThenClosesTheStore() {
        HomeActivity home = home();
        MenuActivity menu = menu(home);
        tap(menu.findViewById(R.id.gv_menu_manager), "退出");
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(texts(exit.getWindow().getDecorView()).contains("确定退出星河商店吗？"));
        exit.findViewById(R.id.button_right).performClick();
        // The menu finishes itself with RESULT_OK rather than closing the store directly.
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());

        // Robolectric does not deliver activity results on its own, so the menu's result is handed
        // to the home screen here, which then finishes.
        shadowOf(home).receiveResult(menu.getIntent(), Activity.RESULT_OK, null);
        assertTrue(waitUntil(home::isFinishing));
    }
}
