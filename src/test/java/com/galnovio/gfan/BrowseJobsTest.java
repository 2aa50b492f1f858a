/*
 * Drives the store's browsing screens under Robolectric against the market server that AppTest
 * starts: search with hot words, history, suggestions and forum attachments; category and tag
 * lists; the app detail page with its comments and related-apps tabs; sharing; topics; e-books;
 * and campaigns. Each test opens a screen with open(), which holds the app's requests until the
 * window is up. It moves to the screens the app starts with follow(), or checks only the intent
 * the app started. It then polls the screen's texts with shows() or waitUntil(), and checks
 * toasts, dialogs and DownloadManager requests. Network loss is staged with noNetwork() and
 * network() between steps, and Session is closed so that a fresh one reads newly installed
 * packages or a new device id.
 */
package com.galnovio.gfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galnovio.gfan.common.download.DownloadService;
import com.galnovio.gfan.common.vo.TagsInfo;
import com.galnovio.gfan.common.widget.CategoryTagView;
import com.galnovio.gfan.ui.activity.CampaignWinActivity;
import com.galnovio.gfan.ui.activity.CardDetailActivity;
import com.galnovio.gfan.ui.activity.CategoryActivity;
import com.galnovio.gfan.ui.activity.Gfan_Book_Activity;
import com.galnovio.gfan.ui.activity.HomeCampaignActivity;
import com.galnovio.gfan.ui.activity.HomeSubjectActivity;
import com.galnovio.gfan.ui.activity.LoginActivity;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;
import com.galnovio.gfan.ui.activity.SearchActivity;
import com.galnovio.gfan.ui.widget.CommonListView;
import com.galnovio.gfan.ui.widget.CommonListViewEx;
import com.galnovio.gfan.vo.ProductInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Browse: search, app detail, comments, related, share, lists, campaigns. */
public class BrowseJobsTest extends AppTest {

    /** The app's requests made from now on wait in the returned list until release(). */
    static List<Runnable> hold() {
        // The list collects the tasks in the order the app submits them; it is the caller's to
        // pass to release(), or they never run.
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTasks are handed to held::add instead of a thread, so neither their
        // background work nor their results reach the looper until release().
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    static void release(List<Runnable> held) {
        // The override goes first, so tasks that the released ones start in turn reach a real
        // executor instead of a list that nobody drains any more.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held tasks go to the thread pool, so several can be in flight at once; only their
        // submission order is kept, not the order they finish in.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        // Runs only what is already posted; replies still on their way are left to the caller's
        // shows() or waitUntil().
        idle();
    }

    /**
     * Starts the activity as start() does, but holds the app's requests until its window is shown:
     * on a device no reply is handled before the first layout, while the test's lifecycle steps
     * would otherwise let one reach a page that is not visible yet (which drops it).
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Whatever the activity's setup submits, including its first requests, waits here until
        // start() returns.
        List<Runnable> held = hold();
        T activity;
        // start() runs the lifecycle up to a shown window and records the controller, so AppTest's
        // teardown destroys this activity too.
        try {
            activity = start(type, intent);
        } finally {
            // In finally, so a failing setup still clears the override; otherwise every later
            // request in the run would be swallowed by this list.
            release(held);
        }
        return activity;
    }

    /** Starts the activity that the given activity started last, as the system would. */
    static Activity follow(Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call returns
        // the one started before it, or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // Goes through open(), so the followed screen also gets its replies only after its
            // window is shown.
            return open(type, next);
        } catch (ClassNotFoundException e) {
            // Turns a missing class into a test failure rather than a checked exception the tests
            // would have to declare.
            throw new AssertionError(e);
        }
    }

    static String screen(Activity activity) {
        // Reads from the decor view, so the title bar's text comes first; tests rely on this with
        // startsWith(title + "\n").
        return texts(activity.getWindow().getDecorView());
    }

    static boolean shows(Activity activity, String text) {
        // Polls for about ten seconds, running the looper each time; false means the text never
        // appeared, and callers assert on it.
        return waitUntil(() -> screen(activity).contains(text));
    }

    /** The names of the apps a list holds, shown or not. */
    static List<String> names(AdapterView<?> list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows whose item is not a ProductInfo are skipped, so indexes into the result need
            // not equal list positions.
            if (list.getItemAtPosition(i) instanceof ProductInfo) {
                names.add(((ProductInfo) list.getItemAtPosition(i)).getName());
            }
        }
        return names;
    }

    static void click(AdapterView<?> list, int position) {
        // Converts an adapter position to a child index: with the first visible position at 0,
        // position 2 is child 2. A row scrolled off screen has no child, so null is passed as its
        // view. Positions count every row the list holds, including ones names() skips.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    /** Clicks the shown view of the latest dialog that shows exactly this text. */
    static void pressInDialog(String label) {
        // getLatestDialog can return a dialog that has already been dismissed, so the next
        // assertion checks isShowing() as well.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        // find() matches only shown views whose whole text equals the label, so a label that
        // appears inside a longer sentence is not taken.
        View button = find(dialog.getWindow().getDecorView(), label);
        assertTrue("no " + label + " in " + texts(dialog.getWindow().getDecorView()), button != null);
        button.performClick();
        // Runs what the click posted, such as the dialog's dismissal and the work the button
        // starts.
        idle();
    }

    private static SearchActivity openSearch() {
        Intent intent = new Intent(context(), SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The title is taken from the app's own string resource, so the page gets the same title
        // text the app uses.
        intent.putExtra("intent_title", context().getString(R.string.label_search));
        return open(SearchActivity.class, intent);
    }

    // ---- 7. search apps ----

    @Test
    public void searchAppsByHotWordThenHistoryAndSuggestions() {
        SearchActivity search = openSearch();
        // The hot-word header shows only once the first page of words has loaded.
        assertTrue(shows(search, "大家都在搜"));
        AdapterView<?> hot = search.findViewById(R.id.search_app_gv);
        // Cell index 1 is the second word of the first page.
        assertEquals("天气", ((TextView) hot.getChildAt(1).findViewById(R.id.tv)).getText().toString());
        assertTrue(screen(search).contains("消消乐"));
        // 换一批 shows the next 20 of the server's 60 words, each cell with its own
        search.findViewById(R.id.search_app_change).performClick();
        idle();
        // After one press, the cell at index 19 is the last of the second page of 20.
        assertEquals("经典名著", ((TextView) hot.getChildAt(19).findViewById(R.id.tv)).getText().toString());
        assertFalse(screen(search).contains("消消乐"));
        // Two more presses take the words to the third page and then back round to the first (60
        // words, 20 a page). The cell at index 1 therefore again holds the word checked above, and
        // the tap below searches for it.
        search.findViewById(R.id.search_app_change).performClick();
        search.findViewById(R.id.search_app_change).performClick();
        idle();

        // Tapping a hot word runs the search for it; the result list shows the matching app with
        // its one-line description.
        click(hot, 1);
        assertTrue(shows(search, "晴空天气"));
        assertTrue(screen(search).contains("精准预报，出行无忧"));

        // Back from the results returns to the hot words, where the history now lists the word
        // just searched, newest at position 0.
        search.onBackPressed();
        assertTrue(shows(search, "大家都在搜"));
        AdapterView<?> history = search.findViewById(R.id.search_app_his);
        // The history list loads and shows asynchronously, so the test waits for both conditions
        // instead of reading it at once.
        assertTrue(waitUntil(() -> history.getCount() > 0 && history.isShown()));
        assertEquals("天气", history.getItemAtPosition(0));

        ((EditText) search.findViewById(R.id.search_et)).setText("便签");
        // Typing into the field alone, without pressing search, fills the suggestion list.
        AdapterView<?> suggestions = search.findViewById(R.id.key_lv);
        assertTrue(waitUntil(() -> suggestions.isShown() && suggestions.getChildCount() > 0));
        assertTrue(screen(search).contains("云朵便签"));
        click(suggestions, 0);
        // Only the intent is checked; the detail page is not started here.
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The suggestion carries the product id that openDetail() uses elsewhere for the same app.
        assertEquals("1001", detail.getStringExtra("extra.key.pid"));
    }

    @Test
    public void searchWithEmptyOrUnknownKeyword() {
        SearchActivity search = openSearch();
        assertTrue(shows(search, "大家都在搜"));
        EditText input = search.findViewById(R.id.search_et);
        // the search button does nothing on an empty field
        search.findViewById(R.id.search_btn).performClick();
        idle();
        // No result fragment means the empty field started no search.
        assertNull(search.getSupportFragmentManager().findFragmentByTag(SearchActivity.SEARCH_RESULT_FRAGMENT));

        input.setText("不存在的应用");
        search.findViewById(R.id.search_btn).performClick();
        // An unknown word still makes a request; the page answers with its no-result view.
        assertTrue(shows(search, "没有找到相关结果"));
        // the no-result view covers the loading spinner beneath it
        View noApp = search.findViewById(R.id.no_app);
        // In a FrameLayout, later children draw above earlier ones, so a higher index puts the
        // no-result view over the spinner.
        ViewGroup frame = (ViewGroup) noApp.getParent();
        assertTrue(frame.indexOfChild(noApp) > frame.indexOfChild(frame.findViewById(R.id.progressbar)));
        // Full alpha makes the background opaque, so the spinner cannot show through the no-result
        // view.
        assertEquals(0xFF, Color.alpha(((ColorDrawable) noApp.getBackground()).getColor()));
        search.onBackPressed();
        assertTrue(shows(search, "大家都在搜"));
        // An unknown word is still kept in the history, at its top.
        assertEquals("不存在的应用", ((AdapterView<?>) search.findViewById(R.id.search_app_his)).getItemAtPosition(0));
    }

    // ---- 8. search forum attachments ----

    /** Switches the search page to attachments, unlocks it and searches the forum for the word. */
    private static SearchActivity searchAttachments(String keyword) {
        SearchActivity search = openSearch();
        assertTrue(shows(search, "大家都在搜"));
        // Switches the search target to forum attachments, which puts a lock overlay over the
        // input.
        search.findViewById(R.id.market_annex).performClick();
        // The clock moves on 200 ms so that work the switch posted with a delay has run before the
        // overlay is checked.
        settle(Duration.ofMillis(200));
        View lock = search.findViewById(R.id.search_input_rg_hide);
        assertTrue(lock.isShown());
        search.findViewById(R.id.search_annex_bt).performClick();
        // The unlock button hides the overlay; texts() and find() ignore hidden views, so the
        // input underneath can now be used.
        assertFalse(lock.isShown());
        ((EditText) search.findViewById(R.id.search_et)).setText(keyword);
        search.findViewById(R.id.search_btn).performClick();
        // The search has only been started; callers wait for the results with shows().
        return search;
    }

    @Test
    public void searchForumAttachmentsAndDownloadOne() {
        // With storage mounted, the app goes on from the dialog to queue the download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SearchActivity search = searchAttachments("消消乐园");
        assertTrue(shows(search, "matchpark_guide.txt"));
        assertTrue(screen(search).contains("消消乐园 满星存档分享"));
        AdapterView<?> files = search.findViewById(R.id.app_lv);
        // The forum search for this word returns three files.
        assertEquals(3, files.getCount());
        click(files, 2);
        // the phone is on mobile data: the app asks first
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(context().getString(R.string.dialog_mobile_network)));
        // Accepting the mobile-data prompt lets the download proceed.
        pressInDialog("确认");
        assertEquals("感谢网友提供的资源", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is queued with the system DownloadManager, which Robolectric records
        // instead of running.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The request points at the file's path on the server and is titled with the file name.
        assertTrue(shadowOf(request).getUri().toString().endsWith("/files/forum/matchpark_guide.txt"));
        assertEquals("matchpark_guide.txt", shadowOf(request).getTitle());
    }

    @Test
    public void attachmentIsNotDownloadedWithoutStorage() {
        // Unmounted storage: the app still asks about mobile data, then refuses once the user
        // confirms.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        SearchActivity search = searchAttachments("象棋");
        assertTrue(shows(search, "chess_endgames.zip"));
        click(search.findViewById(R.id.app_lv), 1);
        pressInDialog("确认");
        assertEquals("请检查外部存储设备", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
        // Nothing reaches DownloadManager when storage is missing.
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    // ---- 9. app detail (13. category list leads to it) ----

    private static Activity openCategory(String id, String title) {
        Intent intent = new Intent(context(), CategoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("tagsId", id);
        intent.putExtra("intent_title", title);
        intent.putExtra("type", "category");
        // The extras say which category to load and what to title the page; the page is opened as
        // the home screen's entries open it.
        return open(CategoryActivity.class, intent);
    }

    private static ProductDetailActivity openDetail(String pid, String name) {
        Intent intent = new Intent(context(), ProductDetailActivity.class);
        intent.putExtra("extra.key.pid", pid);
        intent.putExtra("extra.key.name", name);
        intent.putExtra("extra.key.source.type", "0");
        intent.putExtra("download.page.path", "7003");
        // Besides the id and name, the page receives a source type and a page path, passed here as
        // fixed values.
        return open(ProductDetailActivity.class, intent);
    }

    /** The app's detail page, whose tabs ask for their lists when the network has just gone. */
    private static ProductDetailActivity openDetailWithoutNetworkForTabs(String pid, String name) {
        Intent intent = new Intent(context(), ProductDetailActivity.class);
        intent.putExtra("extra.key.pid", pid);
        intent.putExtra("extra.key.name", name);
        // Everything the page requests from now on is held, starting with its own detail request.
        List<Runnable> held = hold();
        // Uses start(), not open(), so the held list stays under this method's control.
        ProductDetailActivity detail = start(ProductDetailActivity.class, intent);
        // The first batch is copied and the list cleared before it runs. Requests made while it
        // runs, such as those the tabs make once the detail reply arrives, land in the now-empty
        // list, which the override still feeds.
        List<Runnable> first = new ArrayList<>(held);
        held.clear();
        first.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        // the page's tabs ask for their lists; the network goes before those requests leave
        assertTrue(waitUntil(() -> detail.findViewById(android.R.id.tabhost) != null));
        // The network goes before the tabs' requests run, so each of them sees no connection and
        // fails.
        noNetwork();
        // Releases the tabs' requests and ends the override, so later requests such as a retry run
        // normally.
        release(held);
        return detail;
    }

    @Test
    public void categoryListOpensAppDetail() {
        Activity category = openCategory("101", "系统工具");
        assertTrue(shows(category, "萤火手电筒"));
        String list = screen(category);
        // The page title is the name passed in the intent, first on the screen.
        assertTrue(list.startsWith("系统工具\n"));
        assertTrue(list.contains("云朵便签") && list.contains("极光清理"));
        // CommonListView wraps a ListView; item clicks and positions belong to the inner list.
        AdapterView<?> rows = ((CommonListView) category.findViewById(R.id.category_list_view)).getRealListView();
        click(rows, 2);
        // The click started the detail page; follow() opens it with the same extras.
        Activity detail = follow(category);
        // The version line appears only once the detail reply has been shown, so it marks the page
        // as loaded.
        assertTrue(shows(detail, "版本：3.0.1"));
        String page = screen(detail);
        assertTrue(page.startsWith("极光清理\n"));
        assertTrue(page.contains("扫描缓存、残留文件和安装包"));
        // The app is not installed on the phone, so the main button offers a download.
        assertEquals("下载", ((TextView) detail.findViewById(R.id.info_action_1_tv)).getText().toString());
    }

    @Test
    public void categoryListRetryAfterNoNetwork() {
        // Without a network before the page opens, its first request fails and the error view with
        // a retry button shows.
        noNetwork();
        Activity category = openCategory("201", "休闲益智");
        assertTrue(shows(category, "网络不给力，请稍后再试"));
        network(ConnectivityManager.TYPE_MOBILE);
        // find() returns null if no shown retry button exists, and the test then fails on the
        // click.
        find(category.getWindow().getDecorView(), "重试").performClick();
        assertTrue(shows(category, "消消乐园"));
        assertTrue(screen(category).contains("方块大冒险"));
        // After a successful retry the error text is gone from the shown views.
        assertFalse(screen(category).contains("网络不给力"));
    }

    @Test
    public void appDetailShowsScreenshotsAndTags() {
        ProductDetailActivity detail = openDetail("1001", "云朵便签");
        assertTrue(shows(detail, "相关标签"));
        assertTrue(screen(detail).contains("支持清单、提醒和分类。"));

        ViewGroup gallery = detail.findViewById(R.id.galley_layout);
        // One thumbnail for each of the app's three screenshots.
        assertEquals(3, gallery.getChildCount());
        gallery.getChildAt(1).performClick();
        Activity shots = follow(detail);
        ViewPager pager = shots.findViewById(R.id.screenshot_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The viewer opens at the page of the thumbnail tapped, index 1.
        assertEquals(1, pager.getCurrentItem());

        // feature tags say what holds, green unless a drawback; the safety rows are the ones the page knows
        assertEquals("无广告", ((TextView) detail.findViewById(R.id.characteristic_1)).getText().toString());
        assertEquals(context().getColor(R.color.product_text_green),
                ((ColorDrawable) detail.findViewById(R.id.characteristic_1).getBackground()).getColor());
        // texts() reads only shown views, so the safety rows are expanded first; otherwise each
        // row would yield no text.
        detail.findViewById(R.id.product_safe_arrow_hot_area).performClick();
        for (int row : new int[] {R.id.ll360, R.id.lltx, R.id.llwq, R.id.llrx, R.id.llleb}) {
            // Each row's last shown text ends the row's output, which is why endsWith is used.
            assertTrue(texts(detail.findViewById(row)).endsWith("安全\n"));
        }

        // The search is limited to the tag view, so another view with the same text cannot be
        // chosen.
        View tag = find(detail.findViewById(R.id.tv_tagview), "离线可用");
        tag.performClick();
        Activity tagged = follow(detail);
        assertTrue(shows(tagged, "萤火手电筒"));
        // A tag opens a list page titled with the tag's name.
        assertTrue(screen(tagged).startsWith("离线可用\n"));
        // names() returns every app the list holds, not only the rows on screen, so all five are
        // compared in order.
        assertEquals(List.of("云朵便签", "萤火手电筒", "单词背背", "西游漫谈", "唐诗三百首"),
                names(((CommonListView) tagged.findViewById(R.id.category_list_view)).getRealListView()));
    }

    /** A tag too long for a row, after a short one, takes a row of its own and the view holds it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void appDetailLongTagTakesTheNextRow() {
        // Native graphics gives the tags real text widths, so the long tag actually overflows the
        // row.
        ProductDetailActivity detail = openDetail("1001", "云朵便签");
        assertTrue(shows(detail, "相关标签"));
        CategoryTagView tags = detail.findViewById(R.id.tv_tagview);
        tags.changeTags(List.of(new TagsInfo().setTagName("无广告"),
                new TagsInfo().setTagName("适合全家人一起使用的离线便签与待办清单，支持提醒")));
        // An exact width with an unspecified height lets the tag view report the height its rows
        // need.
        tags.measure(View.MeasureSpec.makeMeasureSpec(tags.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A layout pass places the children, so their tops and bottoms can be compared.
        tags.layout(0, 0, tags.getMeasuredWidth(), tags.getMeasuredHeight());
        // The second tag starts at or below the first tag's bottom, so it has moved to a row of
        // its own.
        assertTrue(tags.getChildAt(1).getTop() >= tags.getChildAt(0).getBottom());
        // The view's height covers the second row, so that row is not clipped.
        assertTrue(tags.getHeight() >= tags.getChildAt(1).getBottom());
    }

    @Test
    public void appDetailFromMarketLinkShowsGiftAndOpenButton() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "cn.example.swordshadow";
        installed.versionCode = 105;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        // Only the package name and version code are set; the detail page compares the installed
        // package against what the server reports.
        shadowOf(context().getPackageManager()).installPackage(installed);
        // installed before the store starts: a fresh session reads the installed packages
        Session.get(context()).close();

        // A market link carries the package name instead of a product id; the page resolves the
        // app from it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cn.example.swordshadow"));
        link.setClass(context(), ProductDetailActivity.class);
        ProductDetailActivity detail = open(ProductDetailActivity.class, link);
        assertTrue(shows(detail, "新手礼包"));
        assertTrue(screen(detail).startsWith("剑影江湖\n"));
        assertTrue(screen(detail).contains("金币×1000、体力×50"));
        // The package is installed, so the main button offers to open the app instead of
        // downloading it.
        assertEquals("打开", ((TextView) detail.findViewById(R.id.info_action_1_tv)).getText().toString());

        // The first row of the page's list is the gift; its card page is opened with the gift's
        // URL.
        click(detail.findViewById(android.R.id.list), 0);
        Intent card = shadowOf(detail).getNextStartedActivity();
        assertEquals(CardDetailActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getStringExtra("intent_url").endsWith("/details/101301"));
    }

    @Test
    public void linkToUnknownAppClosesDetail() {
        // A package the server does not know makes the page close itself and say why.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cn.example.nosuchapp"));
        link.setClass(context(), ProductDetailActivity.class);
        ProductDetailActivity detail = open(ProductDetailActivity.class, link);
        // The page finishes once the reply is handled, which needs the looper and is not
        // immediate, hence the wait.
        assertTrue(waitUntil(detail::isFinishing));
        assertEquals("该应用不适用于您的手机", ShadowToast.getTextOfLatestToast());
    }

    // ---- 10. comments ----

    /**
     * Selects the detail page's tab, as a tap on it does (Robolectric's TabHost keeps the labels out
     * of the tab widget, so they take no taps).
     */
    private static void tab(ProductDetailActivity detail, String tag) {
        ((TabHost) detail.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Runs what the tab change posted, so the tab's content is created before the caller looks
        // at it.
        idle();
    }

    private static CommonListViewEx comments(ProductDetailActivity detail) {
        return detail.findViewById(R.id.comments_list_view);
    }

    /** Logs in on the login page that the activity opened last, as the user types it. */
    private static void logIn(Activity from, String name, String password) {
        // The caller's action, taken while logged out, started the login page; follow() opens it.
        Activity login = follow(from);
        assertEquals(LoginActivity.class, login.getClass());
        ((EditText) login.findViewById(R.id.et_gfan)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The login page finishes once the server accepts the name and password.
        assertTrue(waitUntil(login::isFinishing));
        // The login lands in the process-wide Session, which the screens that asked for it read
        // afterwards.
        assertTrue(Session.get(context()).isLogin());
    }

    @Test
    public void commentsReadPageByPage() {
        ProductDetailActivity detail = openDetail("1016", "五子连珠");
        assertTrue(shows(detail, "评论"));
        // The comment input shows only on the comments tab.
        tab(detail, "comments");
        assertTrue(detail.findViewById(R.id.et_comment).isShown());
        CommonListViewEx list = comments(detail);
        // The first page holds 20 comments.
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20));
        assertTrue(screen(detail).contains("老少皆宜。"));
        ListView rows = list.getRealListView();
        // A fling scrolls the list to its end, which makes the list ask for the next page.
        rows.fling(20000);
        // The fling's scroll runs on the looper's clock, so the clock must move for the list to
        // reach its end.
        settle(Duration.ofSeconds(1));
        // The second page adds the remaining 2 comments, 22 in all.
        assertTrue(waitUntil(() -> list.getAdapter().getCount() == 22));
        // The adapter's items are maps, and the comment's text is under the key comment.
        assertEquals("规则简单，上手很快。", ((java.util.Map<?, ?>) list.getAdapter().getItem(21)).get("comment"));
    }

    private static void sendComment(ProductDetailActivity detail, String text) {
        ((EditText) detail.findViewById(R.id.et_comment)).setText(text);
        // When nobody is logged in, pressing send opens the login page; callers then log in and
        // press send again.
        detail.findViewById(R.id.ib_send).performClick();
    }

    @Test
    public void commentPostedAfterLoggingIn() {
        ProductDetailActivity detail = openDetail("1005", "小鹿记账");
        assertTrue(shows(detail, "评论"));
        tab(detail, "comments");
        CommonListViewEx list = comments(detail);
        // A count above 0 includes the no-comments placeholder row, which the next line checks
        // for.
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        assertTrue(screen(detail).contains("暂无评论"));

        sendComment(detail, "三秒记一笔，真的快。");
        // The first send, made while logged out, started the login page.
        logIn(detail, "xinghe", "123456");
        // After the login the text is still in the field, so pressing send again posts it.
        detail.findViewById(R.id.ib_send).performClick();
        assertTrue(waitUntil(() -> context().getString(R.string.alert_post_ok).equals(ShadowToast.getTextOfLatestToast())));
        // A successful post empties the input.
        assertEquals("", ((EditText) detail.findViewById(R.id.et_comment)).getText().toString());
        // The posted comment replaces the placeholder, so the list holds one row.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(screen(detail).contains("三秒记一笔，真的快。"));
        assertTrue(screen(detail).contains("xinghe"));

        // A second detail page for the same app loads the comment from the server, so the post
        // persisted.
        ProductDetailActivity again = openDetail("1005", "小鹿记账");
        assertTrue(shows(again, "评论"));
        tab(again, "comments");
        assertTrue(shows(again, "三秒记一笔，真的快。"));
    }

    @Test
    public void commentPostedAfterTheListFailedToLoad() {
        // the comments list never loads; a comment posted once the network is back still shows
        ProductDetailActivity detail = openDetailWithoutNetworkForTabs("1008", "拾光相机");
        // The held tab requests run and fail during this time.
        settle(Duration.ofMillis(500));
        tab(detail, "comments");
        // No placeholder shows, because the list never loaded a reply.
        assertFalse(screen(detail).contains("暂无评论"));
        network(ConnectivityManager.TYPE_MOBILE);

        sendComment(detail, "滤镜很有味道。");
        logIn(detail, "xinghe", "123456");
        detail.findViewById(R.id.ib_send).performClick();
        assertTrue(waitUntil(() -> context().getString(R.string.alert_post_ok).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(screen(detail).contains("滤镜很有味道。"));
    }

    @Test
    public void commentRefusedWhenEmptyOrForbidden() {
        ProductDetailActivity detail = openDetail("1003", "萤火手电筒");
        assertTrue(shows(detail, "评论"));
        tab(detail, "comments");
        // An empty send while logged out still asks for a login first; the emptiness is checked
        // only once logged in.
        sendComment(detail, "");
        logIn(detail, "jinyan", "123456");

        detail.findViewById(R.id.ib_send).performClick();
        // The empty-text check happens on the phone; the toast shows at once, without a wait.
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        sendComment(detail, "还不错");
        // This account is refused by the server, so the toast comes only after the reply.
        assertTrue(waitUntil(() -> "您已被禁止发言".equals(ShadowToast.getTextOfLatestToast())));
        // After a refusal the send button is enabled again for another try.
        assertTrue(detail.findViewById(R.id.ib_send).isEnabled());
        assertTrue(screen(detail).contains("暂无评论"));
    }

    // ---- 11. related apps ----

    /** The list of the detail page's related-apps tab. */
    private static CommonListView related(ProductDetailActivity detail) {
        List<View> lists = new ArrayList<>();
        // The search covers every view in the window, shown or not, since collect() does not check
        // visibility.
        collect(detail.getWindow().getDecorView(), CommonListView.class, lists);
        // Exactly one CommonListView, the related-apps tab's, must exist, so the list taken cannot
        // be another one.
        assertEquals(1, lists.size());
        return (CommonListView) lists.get(0);
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        // isInstance also accepts subclasses of the type.
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    @Test
    public void relatedAppsOpenTheirDetail() {
        ProductDetailActivity detail = openDetail("1006", "悦听音乐");
        assertTrue(shows(detail, "推荐"));
        TextView feature = detail.findViewById(R.id.characteristic_1);
        // The feature tag is filled from the reply, so the test waits for its text.
        assertTrue(waitUntil(() -> "有广告".contentEquals(feature.getText())));
        assertEquals(context().getColor(R.color.product_text_orange), ((ColorDrawable) feature.getBackground()).getColor());
        // its rating of 43 is 4.3 stars, so the fifth star is lit
        ViewGroup stars = detail.findViewById(R.id.rating);
        // getCreatedFromResId tells which drawable the star was made from.
        assertEquals(R.drawable.ratingbar5, shadowOf(((ImageView) stars.getChildAt(4)).getDrawable()).getCreatedFromResId());
        // The tag name is spelled as the app's tab host names that tab.
        tab(detail, "recommond");
        ListView related = related(detail).getRealListView();
        assertTrue(waitUntil(() -> names(related).size() > 1));
        List<String> apps = names(related);
        // The first two related apps, in the order the server returns them.
        assertEquals(List.of("星空视频", "拾光相机"), apps.subList(0, 2));
        // The app whose page this is is not listed among its own related apps.
        assertFalse(apps.contains("悦听音乐"));
        // Position 2 opens 拾光相机, the second name in names(): positions count every row, including
        // any that names() skips.
        click(related, 2);
        Activity next = follow(detail);
        assertTrue(shows(next, "版本："));
        assertTrue(screen(next).startsWith("拾光相机\n"));
    }

    @Test
    public void relatedAppsRetryAfterNoNetwork() {
        // The tab requests fail while the network is down, so the related tab shows its error and
        // a retry button.
        ProductDetailActivity detail = openDetailWithoutNetworkForTabs("1007", "星空视频");
        tab(detail, "recommond");
        CommonListView related = related(detail);
        assertTrue(waitUntil(() -> texts(related).contains("网络不给力，请稍后再试")));
        network(ConnectivityManager.TYPE_MOBILE);
        // The retry button is found within the related list's own views.
        find(related, "重试").performClick();
        assertTrue(waitUntil(() -> names(related.getRealListView()).size() > 1));
        assertEquals("悦听音乐", names(related.getRealListView()).get(0));
    }

    // ---- 12. share an app ----

    @Test
    public void shareToWeiboAndWeChatSayNotAvailable() {
        ProductDetailActivity detail = openDetail("1001", "云朵便签");
        assertTrue(shows(detail, "应用介绍"));
        // The share button in the title bar opens the share dialog.
        detail.findViewById(R.id.title_share).performClick();
        idle();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());

        share.findViewById(R.id.weibo_image).performClick();
        // Sharing to Weibo first shows a progress dialog, which becomes the latest dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(texts(progress.getWindow().getDecorView()).contains("正在分享中"));
        assertTrue(waitUntil(() -> !progress.isShowing()));
        assertEquals("新浪微博 分享失败", ShadowToast.getTextOfLatestToast());
        // The failure leaves the share dialog open for another choice.
        assertTrue(share.isShowing());

        // WeChat is not installed on the shadow package manager, so the app asks for it to be
        // installed.
        share.findViewById(R.id.weixin_image).performClick();
        idle();
        assertEquals("请先安装微信，再来分享！", ShadowToast.getTextOfLatestToast());
    }

    // ---- 14. topics ----

    /** Taps the row of a list that shows this text (rows that take taps themselves). */
    private static void tapRow(Activity activity, String text) {
        View row = find(activity.getWindow().getDecorView(), text);
        // Climbs from the text to the nearest ancestor that has a click listener, which is the row
        // that takes the tap.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The clock moves on so that a click the row handles with a delay has started its
        // activity.
        settle(Duration.ofMillis(200));
    }

    @Test
    public void topicsOpenATopicAndItsApps() {
        Intent intent = new Intent(context(), HomeSubjectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Activity topics = open(HomeSubjectActivity.class, intent);
        assertTrue(shows(topics, "周末休闲游戏"));
        String list = screen(topics);
        assertTrue(list.startsWith("专题\n"));
        // Each topic row shows its name, its app count and its summary on consecutive lines.
        assertTrue(list.contains("效率工具合集\n5款应用\n让手机成为得力助手") && list.contains("4款应用"));

        tapRow(topics, "周末休闲游戏");
        Activity topic = follow(topics);
        assertTrue(shows(topic, "消消乐园"));
        String page = screen(topic);
        assertTrue(page.startsWith("周末休闲游戏\n"));
        assertTrue(page.contains("小编 : 放松一下，来一局"));
        ListView apps = ((CommonListView) topic.findViewById(R.id.lv_products)).getRealListView();
        // The topic's apps, in the order the server gives them.
        assertEquals(List.of("消消乐园", "方块大冒险", "乐享象棋", "五子连珠"), names(apps));
        click(apps, 2);
        Intent detail = shadowOf(topic).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1011", detail.getStringExtra("extra.key.pid"));
    }

    @Test
    public void topicAppsRetryAfterNoNetwork() {
        Activity topics = open(HomeSubjectActivity.class, new Intent(context(), HomeSubjectActivity.class));
        assertTrue(shows(topics, "效率工具合集"));
        tapRow(topics, "效率工具合集");
        // The network goes after the tap but before follow() opens the topic page, so only the
        // topic's own request fails.
        noNetwork();
        Activity topic = follow(topics);
        assertTrue(shows(topic, "网络不给力，请稍后再试"));
        network(ConnectivityManager.TYPE_MOBILE);
        find(topic.getWindow().getDecorView(), "重试").performClick();
        assertTrue(shows(topic, "云朵便签"));
        // The retry loads the five apps the topic row announced.
        assertEquals(5, names(((CommonListView) topic.findViewById(R.id.lv_products)).getRealListView()).size());
    }

    // ---- 15. e-books ----

    private static Activity openBooks() {
        Intent intent = new Intent(context(), Gfan_Book_Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return open(Gfan_Book_Activity.class, intent);
    }

    /** Taps the download button of the list row that shows the app's name. */
    private static void tapDownload(Activity activity, String app) {
        View row = find(activity.getWindow().getDecorView(), app);
        // Climbs to the row itself, the view whose parent is the ListView, so the download button
        // is looked for only within this app's row.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        View button = find(row, "下载");
        // The button's text may sit inside a clickable container, so this climbs to the view with
        // the listener.
        while (!button.hasOnClickListeners()) {
            button = (View) button.getParent();
        }
        button.performClick();
        idle();
    }

    @Test
    public void ebooksShowBannerAndBooksThenDetail() {
        Activity books = openBooks();
        assertTrue(shows(books, "西游漫谈"));
        assertTrue(screen(books).startsWith("电子书\n"));
        ViewPager banner = books.findViewById(R.id.common_banner_viewflow);
        // The banner fills in after the reply, so the test waits for its first page.
        assertTrue(waitUntil(() -> banner.isShown() && banner.getChildCount() > 0));
        banner.getChildAt(0).findViewById(R.id.banner_item_imageview).performClick();
        settle(Duration.ofMillis(200));
        Intent featured = shadowOf(books).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), featured.getComponent().getClassName());
        // A ViewPager's child 0 need not be the current page, so either featured book is accepted.
        assertTrue(List.of("cn.example.book.journeywest", "cn.example.book.tangpoems")
                .contains(featured.getStringExtra("extra.key.package.name")));
        ListView list = ((CommonListView) books.findViewById(R.id.lv_products)).getRealListView();
        assertEquals(List.of("唐诗三百首", "西游漫谈"), names(list));

        // a book's download shows in its row
        tapDownload(books, "西游漫谈");
        // Accepts the mobile-data prompt; the download is then queued.
        pressInDialog("确认");
        // The book's row changes its button text to show the download is waiting.
        assertTrue(shows(books, "等待"));

        click(list, 1);
        Intent detail = shadowOf(books).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1018", detail.getStringExtra("extra.key.pid"));
    }

    @Test
    public void ebooksRetryAfterNoNetwork() {
        noNetwork();
        Activity books = openBooks();
        assertTrue(shows(books, "网络不给力，请稍后再试"));
        network(ConnectivityManager.TYPE_MOBILE);
        find(books.getWindow().getDecorView(), "重试").performClick();
        assertTrue(shows(books, "唐诗三百首"));
        assertFalse(screen(books).contains("网络不给力"));
    }

    // ---- 16. campaigns ----

    /** A phone of its own (campaign draws are the phone's), with a fresh session that reads it. */
    private static void newPhone() {
        TelephonyManager phone = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        // nanoTime makes the device id differ for each call, so the server treats this as a phone
        // with no earlier draws.
        shadowOf(phone).setDeviceId("8600" + System.nanoTime());
        // Session reads the device id, so it is closed for a fresh one to pick up the new id.
        Session.get(context()).close();
    }

    private static Activity openCampaigns() {
        Intent intent = new Intent(context(), HomeCampaignActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return open(HomeCampaignActivity.class, intent);
    }

    /** Downloads the campaign's app from its row until the app opens the result page. */
    private static Activity downloadCampaignApp(Activity campaign, String app) {
        tapDownload(campaign, app);
        pressInDialog("确认");
        // Robolectric only records the service start, so the recorded intent is used to create the
        // DownloadService and deliver one start command by hand.
        Robolectric.buildService(DownloadService.class, waitForService()).create().startCommand(0, 1);
        // The campaign page starts the result screen once the download has run, which happens on
        // other threads, hence the wait.
        assertTrue(waitUntil(() -> shadowOf(campaign).peekNextStartedActivity() != null));
        return follow(campaign);
    }

    @Test
    public void campaignWonPrizeClaimedAndShared() {
        newPhone();
        Activity campaigns = openCampaigns();
        assertTrue(shows(campaigns, "新游试玩季"));
        assertTrue(screen(campaigns).startsWith("活动\n"));
        assertTrue(screen(campaigns).contains("下载赢好礼\n下载活动应用即可参与抽奖，人人有机会！"));

        tapRow(campaigns, "下载赢好礼");
        Activity campaign = follow(campaigns);
        assertTrue(shows(campaign, "晴空天气"));
        // The campaign's dates and its editor's note are shown on consecutive lines.
        assertTrue(screen(campaign).contains("2025.01.01—2035.12.31\n小编 : 下载活动应用即可参与抽奖，人人有机会！"));
        ListView apps = ((CommonListView) campaign.findViewById(R.id.lv_products)).getRealListView();
        assertEquals(List.of("晴空天气", "悦听音乐", "消消乐园"), names(apps));
        // Position 3 opens the app with id 1006; positions count every row the list holds.
        click(apps, 3);
        assertEquals("1006", shadowOf(campaign).getNextStartedActivity().getStringExtra("extra.key.pid"));

        Activity result = downloadCampaignApp(campaign, "晴空天气");
        assertEquals(CampaignWinActivity.class, result.getClass());
        assertTrue(shows(result, "恭喜您在下载赢好礼中获得星河定制保温杯"));
        // Claiming the prize while logged out opens the login page first.
        result.findViewById(R.id.btn_yes).performClick();
        logIn(result, "xinghe", "123456");
        // After the login the same button opens the prize form, and the result page finishes.
        result.findViewById(R.id.btn_yes).performClick();
        Activity winner = follow(result);
        assertTrue(result.isFinishing());
        assertTrue(screen(winner).contains("您在下载赢好礼中获得了星河定制保温杯，请填写领奖信息"));

        // a wrong phone number is pointed out and nothing is sent
        ((EditText) winner.findViewById(R.id.edittext_name)).setText("星河用户");
        ((EditText) winner.findViewById(R.id.edittext_phone)).setText("12345");
        ((EditText) winner.findViewById(R.id.edittext_address)).setText("北京市海淀区星河路1号");
        ((EditText) winner.findViewById(R.id.edittext_postcode)).setText("100080");
        winner.findViewById(R.id.btn_yes).performClick();
        // Time for the form to validate and show its error.
        settle(Duration.ofMillis(500));
        assertTrue(screen(winner).contains("请输入正确的电话号码，如010-12345678"));
        // A rejected number starts no screen.
        assertNull(shadowOf(winner).peekNextStartedActivity());

        // without a network the claim fails, says so and leaves the form as it was
        noNetwork();
        ((EditText) winner.findViewById(R.id.edittext_phone)).setText("13812345678");
        // Submitting without a network fails, and the form stays editable.
        winner.findViewById(R.id.btn_yes).performClick();
        assertTrue(waitUntil(() -> "收货人信息发送失败！！！".equals(ShadowToast.getTextOfLatestToast())));
        // The submitting notice is gone after the failure.
        assertFalse(screen(winner).contains("正在提交..."));
        network(ConnectivityManager.TYPE_MOBILE);

        winner.findViewById(R.id.btn_yes).performClick();
        // The form starts the finish page only after the server accepts the claim.
        assertTrue(waitUntil(() -> shadowOf(winner).peekNextStartedActivity() != null));
        Activity finish = follow(winner);
        assertTrue(screen(finish).startsWith("星河活动\n"));
        assertTrue(screen(finish).contains("领奖信息已提交，奖品将尽快寄出。"));
        finish.findViewById(R.id.btn_yes).performClick();
        Activity share = follow(finish);
        assertTrue(screen(share).startsWith("分享\n"));
        assertTrue(screen(share).contains(context().getString(R.string.sociality_share_content_win)));
        // Sharing needs at least one platform ticked.
        share.findViewById(R.id.checkbox_share_sina).performClick();
        share.findViewById(R.id.btn_yes).performClick();
        idle();
        // Sharing to Weibo fails here as on the detail page.
        assertEquals("新浪微博 分享失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void campaignNotWonOffersSharing() {
        newPhone();
        Activity campaigns = openCampaigns();
        assertTrue(shows(campaigns, "新游试玩季"));
        // This campaign's draw for this phone does not win.
        tapRow(campaigns, "新游试玩季");
        Activity campaign = follow(campaigns);
        assertTrue(shows(campaign, "剑影江湖"));
        Activity result = downloadCampaignApp(campaign, "剑影江湖");
        assertTrue(shows(result, "很遗憾，您这次没有中奖，下次再来吧"));
        result.findViewById(R.id.btn_yes).performClick();
        Activity share = follow(result);
        assertTrue(screen(share).contains(context().getString(R.string.sociality_share_content_fail)));
        // sharing with no platform ticked is refused
        share.findViewById(R.id.btn_yes).performClick();
        // Pressing share with no platform ticked is refused with a toast.
        assertEquals("请选择分享方式！", ShadowToast.getTextOfLatestToast());
        // typing at the start past the 140-character limit cuts the text to the limit
        EditText content = share.findViewById(R.id.content_tv);
        // The cursor goes to the start, so the inserted text lands before the prefilled share
        // text.
        content.setSelection(0);
        // 130 characters are inserted in front of the prefilled text, which takes the total past
        // the limit, so the field cuts it back.
        content.getText().insert(0, "好".repeat(130));
        idle();
        // The field is cut to exactly 140 characters, leaving 0, as the counter shows.
        assertEquals(140, content.length());
        assertTrue(screen(share).contains("还可输入0字"));
    }

    static Intent waitForService() {
        // A one-element array lets the lambda store the intent, since a local it captures cannot
        // be assigned.
        Intent[] found = new Intent[1];
        // getNextStartedService takes the intent off the application's queue, so the same start is
        // not seen twice.
        assertTrue(waitUntil(() -> (found[0] = shadowOf((android.app.Application) context()).getNextStartedService()) != null));
        return found[0];
    }
}
