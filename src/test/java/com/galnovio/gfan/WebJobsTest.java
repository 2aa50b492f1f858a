/*
 * Robolectric and JUnit tests that drive the app's web-page screens (card market, card box and
 * card detail, H5 games, forum pages and web adverts) from the places where the app opens them:
 * home tiles, the menu grid, a game's detail list, the splash and other pages. A test usually
 * starts one activity and clicks through it. It then takes the Intent that activity recorded with
 * started() and launches the next screen from that Intent with start(). Finally it checks the
 * shadow WebView's last loaded URL, titles, toasts and dialogs. The WebView engine is simulated by
 * calling the screen's WebViewClient callbacks directly, and the page's "android" bridge is called
 * by reflection on its own thread. Bridge calls are preceded by pageStarted, because the tests
 * show the bridge refusing work for pages of other sites.
 */
package com.galnovio.gfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnovio.gfan.common.download.DownloadService;
import com.galnovio.gfan.common.service.InstallService;
import com.galnovio.gfan.ui.Listener.WebviewDownloadListener;
import com.galnovio.gfan.ui.activity.AdvertActivity;
import com.galnovio.gfan.ui.activity.CardActivity;
import com.galnovio.gfan.ui.activity.CardDetailActivity;
import com.galnovio.gfan.ui.activity.GfanForumActivity;
import com.galnovio.gfan.ui.activity.H5GameActivity;
import com.galnovio.gfan.ui.activity.HomeActivity;
import com.galnovio.gfan.ui.activity.MenuActivity;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.activity.base.AbsWebActivity;
import com.galnovio.gfan.vo.Banner;
import com.galnovio.gfan.vo.WebViewInfo;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The web-page screens (cards, H5 games, forum, advert) from where the app opens them. */
public class WebJobsTest extends AppTest {

    // ------------------------------------------------------------------ cards

    @Test
    public void cardMarketFromTheHubTileSortsAndOpensTheBox() {
        // The hub tile reveals the card section, and its item records a CardActivity start;
        // Robolectric only records started activities, so started() fetches that Intent and
        // start() builds the screen from it.
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.gfanl).performClick();
        idle();
        home.findViewById(R.id.rl_gfan_card).performClick();
        CardActivity market = start(CardActivity.class, started(home, CardActivity.class));

        assertFalse(market.isFinishing());
        WebView web = web(market);
        assertEquals(AbsWebActivity.VALUE_URL_CARD_LIST, url(web));
        assertEquals("礼包", text(market, R.id.title));

        // The page reports a finished load first, so the screen is in its loaded state; the back
        // press below relies on that state to hand closing to the page's script instead of
        // finishing the screen.
        pageFinished(web);
        market.findViewById(R.id.top_rt_iv1).performClick();
        PopupWindow sort = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sort.isShowing());
        // Row 1 of the sort popup is the time sort, which reaches the page as the javascript URL
        // checked next and also dismisses the popup.
        click((ListView) sort.getContentView().findViewById(R.id.lv), 1);
        assertEquals("javascript:getSorting('time')", url(web));
        assertFalse(sort.isShowing());
        back(market); // the loaded market page closes itself
        assertEquals("javascript:close_window()", url(web));
        assertFalse(market.isFinishing());

        // The second top-right icon of the market opens the box as another CardActivity with the
        // box URL.
        market.findViewById(R.id.top_rt_iv2).performClick();
        CardActivity box = start(CardActivity.class, started(market, CardActivity.class));
        assertFalse(box.isFinishing());
        assertEquals(AbsWebActivity.VALUE_URL_CARD_BOX, url(web(box)));
    }

    @Test
    public void cardBoxFromTheMenu() {
        // The flag is set before opening so the assertion after the box starts can show that
        // opening the box clears it.
        Session.get(context()).setCardBox(true);
        MenuActivity menu = startMenu();
        clickMenuItem(menu, "存卡箱");
        CardActivity box = start(CardActivity.class, started(menu, CardActivity.class));

        assertFalse(box.isFinishing());
        assertEquals("存卡箱", text(box, R.id.title));
        assertEquals(AbsWebActivity.VALUE_URL_CARD_BOX, url(web(box)));
        assertFalse(Session.get(context()).isCardBox());
        box.findViewById(R.id.back).performClick();
        assertTrue(box.isFinishing());
    }

    /** The market page opens a card with androidJumpGiftDetail; its bar downloads the card's game. */
    @Test
    public void cardDetailFromTheMarketPageDownloadsItsGame() {
        CardActivity market = start(CardActivity.class, cardIntent(AbsWebActivity.VALUE_URL_CARD_LIST));
        // The detail URL is VALUE_URL_CARD_DETAIL plus the pid plus "01", so pid "1013" gives the
        // "101301" suffix; detailIntent builds the same shape.
        String page = AbsWebActivity.VALUE_URL_CARD_DETAIL + "101301";
        pageStarted(web(market), url(web(market)));
        // Arguments in order: page URL, pid, game name, package name, card title and icon URL.
        bridge(web(market), "androidJumpGiftDetail", page, "1013", "剑影江湖",
                "cn.example.swordshadow", "剑影江湖新手礼包", icon("1013"));
        CardDetailActivity card = start(CardDetailActivity.class, started(market, CardDetailActivity.class));

        assertEquals(page, url(web(card)));
        assertEquals("剑影江湖新手礼包", text(card, R.id.title));
        assertEquals("游戏下载", text(card, R.id.info_action_1_tv));

        // A tap on the download bar may first raise a confirm dialog on mobile data; after
        // confirming, the bar hides, a start toast appears and the status reads waiting.
        card.findViewById(R.id.info_action_1).performClick();
        idle();
        clickText(ShadowDialog.getLatestDialog(), "确认"); // on mobile data it asks first
        assertTrue(waitUntil(() -> card.findViewById(R.id.info_action_1).getVisibility() == View.INVISIBLE));
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        assertEquals("等待中", text(card, R.id.status_info));

        // Pausing is awaited through the status text, and tapping that status text resumes the
        // download.
        card.findViewById(R.id.pause).performClick();
        assertTrue(waitUntil(() -> "已暂停".equals(text(card, R.id.status_info))));
        card.findViewById(R.id.status_info).performClick(); // resume
        // The resumed download needs the service actually running, because Robolectric only
        // records startService calls; once the bar turns to install, the service is destroyed.
        ServiceController<DownloadService> downloads = runDownloadService();
        assertTrue(waitUntil(() -> "安装".equals(text(card, R.id.info_action_1_tv))
                && card.findViewById(R.id.info_action_1).getVisibility() == View.VISIBLE));
        downloads.destroy();
        card.findViewById(R.id.info_action_1).performClick();
        // Tapping install hands the finished file to InstallService, whose PATH extra must name an
        // .apk.
        Intent install = startedService(InstallService.class);
        assertTrue(install.getStringExtra(InstallService.PATH).endsWith(".apk"));

        // The detail screen's top-right icon leads to the box just as the market's does.
        card.findViewById(R.id.top_rt_iv2).performClick();
        CardActivity box = start(CardActivity.class, started(card, CardActivity.class));
        assertFalse(box.isFinishing());
        assertEquals(AbsWebActivity.VALUE_URL_CARD_BOX, url(web(box)));
    }

    /** A game's detail page lists its gift; the gift opens its card page with the game's bar. */
    @Test
    public void cardDetailFromAGameGift() {
        // The game screen reads the pid and name from these two extras.
        ProductDetailActivity game = start(ProductDetailActivity.class, new Intent(context(), ProductDetailActivity.class)
                .putExtra("extra.key.pid", "1013").putExtra("extra.key.name", "剑影江湖"));
        // The gift list is polled until it both exists and is shown before row 0 is clicked.
        assertTrue(waitUntil(() -> game.findViewById(android.R.id.list) != null
                && game.findViewById(android.R.id.list).isShown()));
        click((ListView) game.findViewById(android.R.id.list), 0);
        CardDetailActivity card = start(CardDetailActivity.class, started(game, CardDetailActivity.class));

        // Same pid-plus-01 URL shape as the market path, here written out in full with the server
        // host.
        assertEquals("http://cards.appstore.example/details/101301", url(web(card)));
        assertEquals("剑影江湖新手礼包", text(card, R.id.title));
        assertEquals("游戏下载", text(card, R.id.info_action_1_tv));
    }

    /** Branches of the bar: a card without its game's data can't download; an installed game opens. */
    @Test
    public void cardDetailRefusesWithoutGameDataAndOpensAnInstalledGame() {
        // the app has been up a while: Session has read its download list (the bar takes an
        // installed game's state from it only once it is there)
        assertTrue(waitUntil(() -> Session.get(context()).getDownloadingList() != null));
        // The package is installed and then announced with ACTION_PACKAGE_ADDED so the bar can see
        // it as installed.
        installApp("cn.example.stellarvoyage", 1, null);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "cn.example.stellarvoyage");
        // Empty package and icon stand for a card that came without its game's data; downloading
        // it ends in a refusal toast and the bar stays visible.
        CardDetailActivity bare = start(CardDetailActivity.class, detailIntent("1014", "", ""));
        bare.findViewById(R.id.info_action_1).performClick();
        clickText(ShadowDialog.getLatestDialog(), "确认");
        assertEquals("无法下载", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, bare.findViewById(R.id.info_action_1).getVisibility());

        // With the installed package passed in, the bar shows the open label and a tap starts an
        // activity in that package.
        CardDetailActivity card = start(CardDetailActivity.class,
                detailIntent("1014", "cn.example.stellarvoyage", icon("1014")));
        assertEquals("打开", text(card, R.id.info_action_1_tv));
        card.findViewById(R.id.info_action_1).performClick();
        Intent open = shadowOf(card).getNextStartedActivity();
        assertEquals("cn.example.stellarvoyage", open.getComponent().getPackageName());
    }

    /** The page's bridge: copy, more data, app detail, log-in page, toast, close; only for the site's pages. */
    @Test
    public void cardPageBridge() {
        CardActivity box = start(CardActivity.class, cardIntent(AbsWebActivity.VALUE_URL_CARD_BOX));
        WebView web = web(box);
        // Reporting the box URL as the page being loaded lets the bridge accept the calls that
        // follow.
        pageStarted(web, url(web));

        bridge(web, "androidCopy", "GIFT-2025-XH");
        assertEquals("GIFT-2025-XH", ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        bridge(web, "loadMoreDate", "p2 x");
        assertEquals("javascript:getMoreData('p2\\u0020x')", url(web));

        bridge(web, "androidJumpAppDetail", "1013", "剑影江湖");
        Intent detail = started(box, ProductDetailActivity.class);
        assertEquals("1013", detail.getStringExtra("extra.key.pid"));
        // The log-in jump reopens CardActivity with the given URL and the log-in title as extras.
        bridge(web, "androidJumpLogin", AbsWebActivity.VALUE_URL_CARD_BOX);
        Intent login = started(box, CardActivity.class);
        assertEquals(AbsWebActivity.VALUE_URL_CARD_BOX, login.getStringExtra("intent_url"));
        assertEquals("登陆", login.getStringExtra("intent_title"));

        bridge(web, "androidToast", "领取成功");
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        // With no network, loadMoreDate shows the no-network toast instead of running.
        noNetwork();
        bridge(web, "loadMoreDate", "p3");
        assertEquals("啊哦，当前无网络，检查一下网络再试试呗~", ShadowToast.getTextOfLatestToast());

        // a followed link loads once, in this web view
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AbsWebActivity.VALUE_URL_CARD_LIST));
        assertEquals(AbsWebActivity.VALUE_URL_CARD_LIST, url(web));
        // a page of another site gets nothing from the bridge
        pageStarted(web, "http://elsewhere.example/cards");
        bridge(web, "androidCopy", "ELSEWHERE");
        bridge(web, "callAndroidFinish");
        assertEquals("GIFT-2025-XH", ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(box.isFinishing());
        // Back on a card-site URL, callAndroidFinish finishes the screen.
        pageStarted(web, AbsWebActivity.VALUE_URL_CARD_LIST);
        bridge(web, "callAndroidFinish");
        assertTrue(box.isFinishing());
    }

    // ------------------------------------------------------------------ H5 games

    /** Not logged in: the game button makes the one-key account, then the games page gets its token. */
    @Test
    public void h5GamesFromTheGameButtonWithTheOneKeyAccount() {
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.game).performClick();
        idle();
        // The games button is found by its content description, not by id.
        View button = withDescription(home, "小游戏");
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        H5GameActivity games = start(H5GameActivity.class, started(home, H5GameActivity.class));

        // The one-key account leaves a non-empty token in Session, and the games entry URL carries
        // it as its token query value.
        String token = Session.get(context()).getUserToken();
        assertFalse(token == null || token.isEmpty());
        WebView web = web(games);
        assertEquals("http://h5games.example/app2/entry.html?token=" + token, url(web));
        assertEquals("小游戏专区", text(games, R.id.title));
        pageStarted(web, url(web));
        // getToken answers with the token only while the reported page is on the games site; for
        // another site it returns an empty string.
        assertEquals(token, bridge(web, "getToken"));
        assertEquals(true, bridge(web, "isGfanBrowser"));
        pageStarted(web, "http://elsewhere.example/game.html");
        assertEquals("", bridge(web, "getToken"));

        // Two history entries let the web view go back once, so the first back press calls goBack
        // and the second finishes the screen.
        shadowOf(web).pushEntryToHistory(url(web)); // the page went on to a game
        shadowOf(web).pushEntryToHistory("http://h5games.example/app2/game.html");
        back(games);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(games.isFinishing());
        back(games);
        assertTrue(games.isFinishing());
    }

    // ------------------------------------------------------------------ forum

    /** Each followed link stacks a page (back pops it); a file link goes to the download listener. */
    @Test
    public void forumFromTheMenuStacksPagesAndDownloadsFiles() {
        // External storage is reported mounted before the forum starts; the download part of this
        // test runs with it that way.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MenuActivity menu = startMenu();
        clickMenuItem(menu, "论坛");
        GfanForumActivity forum = start(GfanForumActivity.class, started(menu, GfanForumActivity.class));
        WebView first = web(forum);
        // Opened from the menu, the forum URL ends with an empty token value.
        assertEquals("http://forum.example/api/token/get.php?token=", url(first));

        String thread1 = server() + "web/forum/thread-1";
        String thread2 = server() + "web/forum/thread-2";
        // Each followed link stacks a new page frame, and only the first page, on the forum site,
        // gets the "android" bridge.
        WebView page1 = follow(first, thread1);
        assertEquals(thread1, url(page1));
        // the stand-in server is not the forum's site: its pages get no bridge
        assertNotNull(shadowOf(first).getJavascriptInterface("android"));
        assertNull(shadowOf(page1).getJavascriptInterface("android"));
        WebView page2 = follow(page1, thread2);
        assertEquals(thread2, url(page2));
        // The second page's load carries the previous page's URL in the extra request header.
        assertEquals(thread1, shadowOf(page2).getLastAdditionalHttpHeaders().get("Gfan-header"));
        // another key leaves the page where it is
        forum.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        idle();
        assertFalse(shadowOf(page2).wasDestroyCalled());
        assertEquals(View.VISIBLE, frame(page2).getVisibility());

        // Back destroys the top page and shows the one under it without finishing the screen.
        back(forum);
        assertFalse(forum.isFinishing());
        assertEquals(View.VISIBLE, frame(page1).getVisibility());
        assertTrue(shadowOf(page2).wasDestroyCalled());

        String file = server() + "files/forum/cloudnotes_offline.apk";
        // A file link is loaded in the same page rather than stacked, and the download listener
        // then opens it with an ACTION_VIEW intent; started with a null type accepts whatever
        // activity comes next.
        assertTrue(shadowOf(page1).getWebViewClient().shouldOverrideUrlLoading(page1, file));
        assertTrue(waitUntil(() -> file.equals(url(page1))));
        shadowOf(page1).getDownloadListener().onDownloadStart(file, "", "attachment", "application/vnd.android.package-archive", 16 * 1024);
        idle();
        clickText(ShadowDialog.getLatestDialog(), "确认"); // on mobile data it asks first
        Intent view = started(forum, null);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getDataString());
        // back returns to the first page before it closes the screen
        back(forum);
        assertFalse(forum.isFinishing());
        assertEquals(View.VISIBLE, frame(first).getVisibility());
    }

    /** Opened before logging in, a pull to refresh afterwards loads the forum's log-in page with the token. */
    @Test
    public void forumRefreshAfterLoggingInCarriesTheToken() {
        // The screen starts with an empty token in its URL; logging in happens only afterwards.
        GfanForumActivity forum = start(GfanForumActivity.class, new Intent(context(), GfanForumActivity.class)
                .putExtra("intent_url", "http://forum.example/api/token/get.php?token="));
        Session session = Session.get(context());
        // nanoTime makes the token unique, so the URL check can only pass if refresh reads the
        // current token.
        session.setUserToken("tok-" + System.nanoTime());
        session.setLogin(true);

        // what PullToRefresh calls on a released pull (the gesture can't start here: Robolectric's
        // WebView takes no touch, and the frame only starts a drag on a touch its page took)
        forum.onRefresh((PullToRefreshWebView) forum.findViewById(R.id.webView));
        assertEquals("http://forum.example/api/token/get.php?token=" + session.getUserToken(), url(web(forum)));
    }

    /** The featured section's forum tab: its page, a followed link, and the home back key popping it. */
    @Test
    public void forumTabOfTheFeaturedSection() {
        HomeActivity home = start(HomeActivity.class);
        // The forum tab is found by its label anywhere in the home window.
        clickText(home.getWindow().getDecorView(), "论坛");
        PullToRefreshWebView tab = (PullToRefreshWebView) home.findViewById(R.id.boutique_forum_webview);
        WebView first = tab.getRefreshableView();
        assertEquals("http://bbs.forum.example/api/token/get.php?token=", url(first));

        WebView page1 = follow(first, server() + "web/forum/thread-1");
        assertNull(shadowOf(page1).getJavascriptInterface("android"));
        WebView page2 = follow(page1, server() + "web/forum/thread-2");
        // Each back press destroys the top page and reveals the one beneath it, while home stays
        // open and no dialog is shown.
        back(home);
        assertTrue(shadowOf(page2).wasDestroyCalled());
        assertEquals(View.VISIBLE, frame(page1).getVisibility());
        back(home);
        assertTrue(shadowOf(page1).wasDestroyCalled());
        assertEquals(View.VISIBLE, frame(first).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(home.isFinishing());
        // a load that fails still reports its end: the no-network panel stays
        loadFails(first);
        assertTrue(((View) tab.getParent()).findViewById(R.id.no_network).isShown());
    }

    // ------------------------------------------------------------------ advert

    /** A stored web advert: tapping the splash opens its page, whose downloads go to the listener. */
    @Test
    public void advertFromTheSplash() throws Exception {
        // The advert's page, image, serialized banner and Session fields are stored before home
        // starts, so the splash finds them.
        String page = server() + "web/advert/summer";
        storeWebAdvert(page, "夏日特惠");
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.iv_splash).performClick();
        AdvertActivity advert = start(AdvertActivity.class, started(home, AdvertActivity.class));

        assertEquals(page, url(web(advert)));
        assertEquals("夏日特惠", text(advert, R.id.title));
        // Downloads from the advert page go to WebviewDownloadListener.
        assertTrue(shadowOf(web(advert)).getDownloadListener() instanceof WebviewDownloadListener);
    }

    // ------------------------------------------------------------------ no network

    /** Without a network the screens show the no-network panel; its button loads the page once it's back. */
    @Test
    public void noNetworkShowsRetryThatLoadsOnceBack() {
        // With no network from the start, neither screen loads a URL and each shows its panel.
        noNetwork();

        CardActivity box = start(CardActivity.class, cardIntent(AbsWebActivity.VALUE_URL_CARD_BOX));
        GfanForumActivity forum = start(GfanForumActivity.class, new Intent(context(), GfanForumActivity.class)
                .putExtra("intent_url", "http://forum.example/api/token/get.php?token="));
        for (Activity screen : new Activity[] {box, forum}) {
            assertTrue(screen.findViewById(R.id.no_network).isShown());
            assertNull(url(web(screen)));
            screen.findViewById(R.id.btn_no_network).performClick();
            // A retry without a network keeps the panel even after 600 ms have passed.
            settle(Duration.ofMillis(600));
            assertTrue(screen.findViewById(R.id.no_network).isShown());
        }

        // With mobile data back, one retry hides the panel and loads a page; the box loads its own
        // URL.
        network(ConnectivityManager.TYPE_MOBILE);
        for (Activity screen : new Activity[] {box, forum}) {
            screen.findViewById(R.id.btn_no_network).performClick();
            idle();
            assertFalse(screen.findViewById(R.id.no_network).isShown());
            assertNotNull(url(web(screen)));
        }
        assertEquals(AbsWebActivity.VALUE_URL_CARD_BOX, url(web(box)));

        // a load that fails still reports its end: the no-network panel stays
        for (Activity screen : new Activity[] {box, forum}) {
            // A failed load on either screen brings the panel back.
            loadFails(web(screen));
            assertTrue(screen.findViewById(R.id.no_network).isShown());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static String server() {
        // Server base URL from the gfan.api.url system property; the other URLs here are appended
        // to it.
        return System.getProperty("gfan.api.url");
    }

    private static String icon(String pid) {
        // For pid "1013" this gives the server base followed by img/72x72/icon-1013.png.
        return server() + "img/72x72/icon-" + pid + ".png";
    }

    /** What the card page hands to androidJumpGiftDetail for a game. */
    private static Intent detailIntent(String pid, String pkg, String icon) {
        // For pid "1014" the URL ends in "101401", matching the market path's pid-plus-01 form;
        // the title and apk name are fixed.
        return new Intent(context(), CardDetailActivity.class)
                .putExtra("intent_url", AbsWebActivity.VALUE_URL_CARD_DETAIL + pid + "01")
                .putExtra("intent_title", "礼包")
                .putExtra("intent_pid", pid)
                .putExtra("intent_packagename", pkg)
                .putExtra("intent_apk_name", "游戏")
                .putExtra("intent_icon_url", icon);
    }

    /** What the advert's arrival leaves for the splash: its image, its banner and its page. */
    private static void storeWebAdvert(String url, String title) throws Exception {
        // An 8 by 8 bitmap is written as PNG, then a Banner wrapping the WebViewInfo is serialized
        // next to it; each try-with-resources closes its file before the next step.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(context().getFilesDir(), "advert.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WebViewInfo info = new WebViewInfo();
        info.setId("ad-1");
        info.setUrl(url);
        info.setTitle(title);
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(context().getFilesDir(), "advert.obj")))) {
            out.writeObject(new Banner<WebViewInfo>(info));
        }
        Session.get(context()).setAdvertUrl(url);
        Session.get(context()).setAdvertTitle(title);
    }

    /** The engine asks the screen about a link of the page; the screen stacks a new page for it. */
    private static WebView follow(WebView from, String link) {
        // The child count is taken before the link so the wait can see a new frame appear; the new
        // page is taken from the last child, so every child of the stack must be a
        // PullToRefreshWebView.
        assertTrue(shadowOf(from).getWebViewClient().shouldOverrideUrlLoading(from, link));
        ViewGroup stack = (ViewGroup) frame(from).getParent();
        int pages = stack.getChildCount();
        assertTrue(waitUntil(() -> stack.getChildCount() > pages));
        return ((PullToRefreshWebView) stack.getChildAt(stack.getChildCount() - 1)).getRefreshableView();
    }

    /** The pull-to-refresh frame around a page. */
    private static PullToRefreshWebView frame(WebView page) {
        // Climbs parent by parent until it meets the frame, so the page must sit inside one.
        View view = page;
        while (!(view instanceof PullToRefreshWebView)) {
            view = (View) view.getParent();
        }
        return (PullToRefreshWebView) view;
    }

    private static View withDescription(Activity activity, String description) {
        // Content-description search over the whole window returns the first match and fails the
        // test if there is none.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("no " + description, found.isEmpty());
        return found.get(0);
    }

    /** The app started DownloadService (Robolectric creates no service on startService): run it. */
    private static ServiceController<DownloadService> runDownloadService() {
        // The Intent the app used is reused so the service sees the same extras; startCommand gets
        // flags 0 and start id 1.
        Intent intent = startedService(DownloadService.class);
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private static Intent startedService(Class<?> type) {
        // A one-element array carries the match out of the lambda; the loop drains the
        // started-service queue, so services skipped on the way are consumed and no later call can
        // find them.
        Intent[] found = new Intent[1];
        assertTrue("not started: " + type.getSimpleName(), waitUntil(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    private static Intent cardIntent(String url) {
        return new Intent(context(), CardActivity.class).putExtra("intent_url", url);
    }

    private static MenuActivity startMenu() {
        memory();
        return start(MenuActivity.class);
    }

    private static void clickMenuItem(Activity menu, String suffix) {
        // Each item view is built from the adapter, its title is matched by suffix, and the click
        // uses the position as the item id; if no title matches, the test fails.
        GridView grid = (GridView) menu.findViewById(R.id.gv_menu_manager);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (((TextView) item.findViewById(R.id.title)).getText().toString().endsWith(suffix)) {
                grid.performItemClick(item, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + suffix);
    }

    /** The next activity the screen starts of that type (others it starts on the way are passed over). */
    private static Intent started(Activity from, Class<?> type) {
        // A null type accepts the next started activity of any kind; otherwise an Intent without a
        // component never matches. Skipped Intents are consumed from the queue.
        Intent[] found = new Intent[1];
        assertTrue("nothing started " + type, waitUntil(() -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (type == null || next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    private static WebView web(Activity activity) {
        // The webView id is either a PullToRefreshWebView frame or a bare WebView depending on the
        // screen, and both forms are handled.
        View view = activity.findViewById(R.id.webView);
        return view instanceof PullToRefreshWebView ? ((PullToRefreshWebView) view).getRefreshableView() : (WebView) view;
    }

    private static String url(WebView web) {
        // Includes javascript: URLs passed to loadUrl, as the bridge tests check; null when
        // nothing was loaded.
        return shadowOf(web).getLastLoadedUrl();
    }

    /** What the engine reports when a page starts to load. */
    private static void pageStarted(WebView web, String url) {
        // The favicon is null; idle runs anything the callback posted to the main looper.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        idle();
    }

    /** What the engine reports when the page's load fails: start, error, then its end. */
    private static void loadFails(WebView web) {
        pageStarted(web, url(web));
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, followed by the finish call the engine still
        // reports after an error.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", url(web));
        pageFinished(web);
    }

    /** What the engine reports when the page has loaded. */
    private static void pageFinished(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, url(web));
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(AdapterView<?> list, int position) {
        // The item view comes from the adapter, and its position doubles as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void clickText(Dialog dialog, String label) {
        // getLatestDialog can be null when no dialog was ever shown, so that case fails with a
        // clear message.
        assertNotNull("no dialog", dialog);
        clickText(dialog.getWindow().getDecorView(), label);
    }

    private static void clickText(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the label and clicks the first one, then runs posted
        // work.
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no " + label, found.isEmpty());
        found.get(0).performClick();
        idle();
    }

    /** Calls a method of the page's "android" bridge, as the page's script would: on the engine's bridge thread. */
    private static Object bridge(WebView web, String method, Object... args) {
        // Picks the first public method with that name and argument count and runs it on a
        // separate thread, as the engine's bridge would; get() blocks until it returns, idle()
        // then runs anything it posted to the main looper, and any throw becomes an
        // AssertionError.
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                FutureTask<Object> call = new FutureTask<>(() -> m.invoke(bridge, args));
                new Thread(call, "JavaBridge").start();
                try {
                    Object result = call.get();
                    idle();
                    return result;
                } catch (InterruptedException | ExecutionException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no bridge method " + method);
    }
}
