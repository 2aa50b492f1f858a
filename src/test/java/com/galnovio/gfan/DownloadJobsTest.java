/*
 * Drives the store's download, install, update, ignore, package-file and self-update screens end
 * to end under Robolectric against the market server. Each test checks visible texts, toasts,
 * dialogs, started services and the status sequence of the download table. Helpers set the
 * network, open a detail page or an app manager tab, enqueue downloads directly, and run
 * DownloadService and InstallService by hand, since Robolectric only records startService. The
 * Transfers observer records each status change of the newest download row and can block the
 * service's writing thread at the first running update, so a test can click while a transfer is
 * mid-way. Most checks poll with waitUntil or later because the work finishes on other threads or
 * in delayed main-looper posts.
 */
package com.galnovio.gfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.download.DownloadManager.Impl;
import com.galnovio.gfan.common.download.DownloadService;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.service.InstallService;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.ui.activity.AppManagerActivity;
import com.galnovio.gfan.ui.activity.CategoryActivity;
import com.galnovio.gfan.ui.activity.HomeActivity;
import com.galnovio.gfan.ui.activity.IgnoredManagerActivity;
import com.galnovio.gfan.ui.activity.MenuActivity;
import com.galnovio.gfan.ui.activity.PackageManagementActivity;
import com.galnovio.gfan.ui.activity.ProductDetailActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import marketstub.MarketServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Downloads from a list row and the detail page, the app manager's three pages,
 * the package manager and the store's self-update, against the replacement market server.
 */
public class DownloadJobsTest extends AppTest {

    /**
     * JUnit builds a new test instance for each test method, so the latch, the hold flag and the
     * recorded statuses start fresh every time.
     */
    private final Transfers transfers = new Transfers();

    /**
     * Runs after every test, whether or not the test registered the observer through watch.
     */
    @After
    public void releaseTransfers() {
        // Opens the latch first, so a service thread still waiting inside onChange does not sit
        // out its ten-second timeout after the test has ended.
        transfers.release();
        context().getContentResolver().unregisterContentObserver(transfers);
    }

    @Test
    public void detailPageDownloadsPausesResumesInstallsAndOpens() throws Exception {
        wifi();
        List<Integer> seen = new ArrayList<Integer>();
        // Session notifies with a Map keyed by package name. Only a status that differs from the
        // last one recorded is appended, so repeated notifications with the same status add
        // nothing.
        Observer observer = (o, data) -> {
            if (data instanceof Map) {
                DownloadInfo info = (DownloadInfo) ((Map<?, ?>) data).get("cn.example.clearsky");
                if (info != null && (seen.isEmpty() || seen.get(seen.size() - 1) != info.mStatus)) {
                    seen.add(info.mStatus);
                }
            }
        };
        Session.get(context()).addObserver(observer);
        ProductDetailActivity page = detail("1004", "晴空天气");
        // The hold is armed before the click, so the first running update with a known size blocks
        // the service thread. The page can then be checked while the transfer is still in
        // progress.
        transfers.holdFirstTransfer();
        TextView action = page.findViewById(R.id.info_action_1_tv);
        TextView status = page.findViewById(R.id.status_info);
        assertEquals("下载", action.getText().toString());

        page.findViewById(R.id.info_action_1).performClick();
        runDownloadService();
        assertTrue(ShadowToast.showedToast("开始下载"));
        // The transfer is held after the server's answer: the page shows its progress.
        assertTrue(waitUntil(() -> status.getText().toString().startsWith("下载中 0%，剩余420")));

        // Pause is clicked while the service thread is blocked in onChange. letGo first drains the
        // service's looper so the pause is seen before the transfer goes on.
        page.findViewById(R.id.pause).performClick();
        transfers.letGo();
        assertTrue(waitUntil(() -> "已暂停".contentEquals(status.getText())));
        // The same button resumes; the download then runs to the end without any further hold.
        page.findViewById(R.id.pause).performClick();
        assertTrue(waitUntil(() -> "下载完成".contentEquals(status.getText())));
        assertEquals("安装", action.getText().toString());
        // The first two states repeat after the third because resuming puts the row back through
        // them before it finishes.
        transfers.assertWent(190, 192, 193, 190, 192, 200);
        // This checks only that these states appear in Session's notifications, not their exact
        // order or count.
        assertTrue(seen.toString(), seen.containsAll(List.of(192, 193, 200)));
        File apk = new File(Constants.DOWNLOAD_PATH, "cn.example.clearsky.apk");
        assertTrue(apk.length() > 420 * 1024);

        // Install hands the file to InstallService, which opens the system installer.
        drainStartedServices();
        // Earlier service starts were drained just above, so the next started service is the one
        // this click causes.
        page.findViewById(R.id.info_action_1).performClick();
        Intent install = shadowOf(page.getApplication()).getNextStartedService();
        assertEquals(apk.getAbsolutePath(), install.getStringExtra(InstallService.PATH));
        // InstallService is built and started by hand, as runDownloadService does for
        // DownloadService; the installer activity it starts is read next.
        Robolectric.buildService(InstallService.class, install).create().startCommand(0, 1);
        Intent installer = shadowOf(page.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // The system reports the package added: the page offers to open it, and the APK goes
        // as the setting asks.
        Session.get(context()).setAutoDelete(true);
        installApp("cn.example.clearsky", 41, "晴空天气");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "cn.example.clearsky");
        assertTrue(waitUntil(() -> "打开".contentEquals(action.getText())));
        // Auto-delete was switched on before the added broadcast, so the APK is already gone by
        // the time the button shows open.
        assertTrue(!apk.exists());
        page.findViewById(R.id.info_action_1).performClick();
        Intent open = shadowOf(page.getApplication()).getNextStartedActivity();
        assertEquals("cn.example.clearsky", open.getComponent().getPackageName());
        Session.get(context()).deleteObserver(observer);
    }

    @Test
    public void listRowDownloadsShowsProgressPausesResumesInstallsAndOpens() {
        wifi();
        // These extras pick category 101 in the category list; the row appears only after the
        // server's answer, hence the wait that follows.
        Intent intent = new Intent(context(), CategoryActivity.class);
        intent.putExtra("tagsId", "101");
        intent.putExtra("intent_title", "系统工具");
        intent.putExtra("type", "category");
        CategoryActivity list = start(CategoryActivity.class, intent);
        View root = list.getWindow().getDecorView();
        assertTrue(waitUntil(() -> row(root, "萤火手电筒") != null));
        transfers.holdFirstTransfer();
        TextView button = row(root, "萤火手电筒").findViewById(R.id.common_list_item_download);
        assertEquals("下载", button.getText().toString());
        button.performClick();
        runDownloadService();
        assertTrue(ShadowToast.showedToast("开始下载"));
        // A list row shows only the percentage, not the remaining size that the detail page shows.
        assertTrue(waitUntil(() -> "下载中 0%".contentEquals(download(root, "萤火手电筒").getText())));

        // On a list row, the download button itself pauses a running download; after letGo it
        // turns into the continue label.
        download(root, "萤火手电筒").performClick();
        transfers.letGo();
        assertTrue(waitUntil(() -> "继续".contentEquals(download(root, "萤火手电筒").getText())));
        download(root, "萤火手电筒").performClick();
        assertTrue(waitUntil(() -> "安装".contentEquals(download(root, "萤火手电筒").getText())));
        // This is the same status sequence as on the detail page: pausing and resuming repeat the
        // first two states.
        transfers.assertWent(190, 192, 193, 190, 192, 200);

        drainStartedServices();
        download(root, "萤火手电筒").performClick();
        Intent install = shadowOf(list.getApplication()).getNextStartedService();
        assertEquals(new File(Constants.DOWNLOAD_PATH, "cn.example.firefly.apk").getAbsolutePath(),
                install.getStringExtra(InstallService.PATH));
        installApp("cn.example.firefly", 5, "萤火手电筒");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "cn.example.firefly");
        assertTrue(waitUntil(() -> "打开".contentEquals(download(root, "萤火手电筒").getText())));
        download(root, "萤火手电筒").performClick();
        Intent open = shadowOf(list.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName("cn.example.firefly", "cn.example.firefly.Main"),
                open.getComponent());
        // removed again, the row offers to install the downloaded file
        shadowOf(context().getPackageManager()).deletePackage("cn.example.firefly");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "cn.example.firefly");
        assertTrue(waitUntil(() -> "安装".contentEquals(download(root, "萤火手电筒").getText())));
    }

    @Test
    public void downloadManagerPagePausesResumesInstallsAndDeletes() {
        wifi();
        // Both downloads are enqueued before the service runs, so each row first shows the
        // preparing text with a pause button.
        enqueue("cn.example.cloudnotes-12.apk", "云朵便签", "cn.example.cloudnotes", null);
        enqueue("cn.example.fawnbook-8.apk", "小鹿记账", "cn.example.fawnbook", null);
        AppManagerActivity manager = manager(0);
        assertEquals("应用管理", title(manager));
        View root = manager.getWindow().getDecorView();
        assertTrue(waitUntil(() -> row(root, "小鹿记账") != null && row(root, "云朵便签") != null));
        assertTrue(texts(row(root, "小鹿记账")).contains("准备下载…\n暂停"));

        // 小鹿记账 is paused before the service is started, so only the other download completes on
        // this run; the second click resumes it.
        row(root, "小鹿记账").findViewById(R.id.dm_item_action).performClick();
        assertTrue(waitUntil(() -> texts(row(root, "小鹿记账")).contains("已暂停 0%\n继续")));
        runDownloadService();
        assertTrue(waitUntil(() -> texts(row(root, "云朵便签")).contains("下载完成\n安装")));
        assertTrue(texts(row(root, "小鹿记账")).contains("已暂停 0%\n继续"));
        row(root, "小鹿记账").findViewById(R.id.dm_item_action).performClick();
        assertTrue(waitUntil(() -> texts(row(root, "小鹿记账")).contains("下载完成\n安装")));

        drainStartedServices();
        row(root, "云朵便签").findViewById(R.id.dm_item_action).performClick();
        File notes = new File(Constants.DOWNLOAD_PATH, "cn.example.cloudnotes.apk");
        assertEquals(notes.getAbsolutePath(), shadowOf(manager.getApplication())
                .getNextStartedService().getStringExtra(InstallService.PATH));

        // Long press, 删除: the row, its download and its file go.
        File book = new File(Constants.DOWNLOAD_PATH, "cn.example.fawnbook.apk");
        assertTrue(book.exists());
        // The adapter position is the child's index plus the first visible position, and it is
        // passed as both position and id, as a real long press would.
        ListView list = (ListView) row(root, "小鹿记账").getParent();
        int position = list.indexOfChild(row(root, "小鹿记账")) + list.getFirstVisiblePosition();
        list.getOnItemLongClickListener().onItemLongClick(list, row(root, "小鹿记账"), position,
                position);
        // The popup's item is the parent of the view that shows the text.
        popupItem("删除").performClick();
        assertTrue(waitUntil(() -> row(root, "小鹿记账") == null && !book.exists()));
        assertTrue(Session.get(context()).getDownloadingList().containsKey("cn.example.cloudnotes"));
        assertTrue(!Session.get(context()).getDownloadingList().containsKey("cn.example.fawnbook"));
    }

    @Test
    public void installedAppsOpenAndUninstall() {
        installApp("cn.example.joymusic", 66, "悦听音乐");
        installApp("cn.example.joychess", 11, "乐享象棋");
        // Called after installApp, so Session's installed-app list is rebuilt with both packages.
        installedAtStart();
        AppManagerActivity manager = manager(1);
        View page = page(manager, "two");
        // later is used because the page fills its rows from a delayed post that only runs when
        // the looper's clock advances.
        assertTrue(later(() -> row(page, "悦听音乐") != null && row(page, "乐享象棋") != null));
        assertTrue(texts(row(page, "悦听音乐")).contains("手机内存"));
        // the store's own row has a size line too: its time still fits
        assertTrue(fits(row(page, "星河商店"), R.id.tv_time));
        View music = row(page, "悦听音乐");
        music.findViewById(R.id.item_detail).performClick();
        // Detail expands the row's options; open then starts the package's main activity.
        music.findViewById(R.id.tv_option_open).performClick();
        assertEquals(new ComponentName("cn.example.joymusic", "cn.example.joymusic.Main"),
                shadowOf(manager.getApplication()).getNextStartedActivity().getComponent());

        row(page, "乐享象棋").findViewById(R.id.item_detail).performClick();
        row(page, "乐享象棋").findViewById(R.id.tv_option_uninstall).performClick();
        Intent uninstall = shadowOf(manager.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:cn.example.joychess", uninstall.getDataString());
        // The system uninstalls it and says so: the row goes.
        shadowOf(context().getPackageManager()).deletePackage("cn.example.joychess");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "cn.example.joychess");
        assertTrue(waitUntil(() -> row(page, "乐享象棋") == null));
        assertTrue(row(page, "悦听音乐") != null);
        assertTrue(!Session.get(context()).getInstalledApps().contains("cn.example.joychess"));
    }

    @Test
    public void updatesFromTheServersCheckOneThenAll() {
        wifi();
        installApp("cn.example.cloudnotes", 10, "云朵便签");
        installApp("cn.example.auroraclean", 28, "极光清理");
        installApp("cn.example.joymusic", 66, "悦听音乐");
        installedAtStart();
        // Only two of the three installed apps have newer versions on the server, so the update
        // list waits for exactly 2 and 悦听音乐 gets no row.
        MarketAPI.checkUpgrade(context(), null);
        assertTrue(waitUntil(() -> Session.get(context()).getUpdateList().size() == 2));
        AppManagerActivity manager = manager(2);
        View page = page(manager, "three");
        assertTrue(later(() -> row(page, "云朵便签") != null && row(page, "极光清理") != null));
        // The total is the sum of both sizes: 500.74K minus 180.37K for 云朵便签 leaves 320.37K for
        // 极光清理.
        assertTrue(texts(page).startsWith("可更新的应用：\n2\n全部更新共需：500.74K\n"));
        assertTrue(texts(row(page, "云朵便签")).contains("当前版本：10.0\n最新版本：2.3.0\n180.37K\n升级"));
        assertEquals(null, row(page, "悦听音乐"));
        assertTrue(fits(row(page, "云朵便签"), R.id.tv_item_newversion));
        assertTrue(fits(row(page, "云朵便签"), R.id.tv_item_size));

        row(page, "云朵便签").findViewById(R.id.tv_operation).performClick();
        // Upgrading one row starts DownloadService; only that row turns to install, and the other
        // still offers upgrade.
        runDownloadService();
        assertTrue(waitUntil(() -> texts(row(page, "云朵便签")).endsWith("安装\n")));
        assertTrue(texts(row(page, "极光清理")).endsWith("升级\n"));
        // Update all downloads the rest; the finished one is not fetched again.
        page.findViewById(R.id.manager_down_all_button).performClick();
        assertTrue(waitUntil(() -> texts(row(page, "极光清理")).endsWith("安装\n")));
        // Update all enqueues only 极光清理, because 云朵便签 is already downloaded, which leaves exactly
        // two entries.
        assertEquals(2, Session.get(context()).getDownloadingList().size());
    }

    @Test
    public void ignoreAnUpdateThenTakeItBack() {
        wifi();
        installApp("cn.example.cloudnotes", 10, "云朵便签");
        installApp("cn.example.firefly", 3, "萤火手电筒");
        installedAtStart();
        MarketAPI.checkUpgrade(context(), null);
        assertTrue(waitUntil(() -> Session.get(context()).getUpdateList().size() == 2));
        AppManagerActivity manager = manager(2);
        View page = page(manager, "three");
        assertTrue(later(() -> row(page, "萤火手电筒") != null));

        // Expanding the row shows the update's notes together with the ignore option.
        row(page, "萤火手电筒").findViewById(R.id.item_detail).performClick();
        assertTrue(texts(row(page, "萤火手电筒")).contains("适配更多机型。"));
        row(page, "萤火手电筒").findViewById(R.id.tv_option_ignore).performClick();
        assertTrue(waitUntil(() -> row(page, "萤火手电筒") == null));
        assertEquals(1, Session.get(context()).getUpdateList().size());

        page.findViewById(R.id.manager_check_ignore_button).performClick();
        Intent next = shadowOf(manager.getApplication()).getNextStartedActivity();
        // The button only records an activity start; the test starts IgnoredManagerActivity itself
        // from that intent.
        IgnoredManagerActivity ignored = start(IgnoredManagerActivity.class, next);
        View list = ignored.getWindow().getDecorView();
        assertTrue(later(() -> row(list, "萤火手电筒") != null));
        assertTrue(texts(list).contains("已忽略的更新：\n1\n萤火手电筒\n当前版本：3.0\n最新版本：1.4\n60.37K\n取消忽略"));
        // an app installed meanwhile that has no ignored update stays off the list
        installApp("cn.example.joymusic", 66, "悦听音乐");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "cn.example.joymusic");
        // After the added broadcast, the ignored list still holds exactly one entry.
        assertTrue(row(list, "悦听音乐") == null);
        assertTrue(texts(list).contains("已忽略的更新：\n1\n"));
        // Taking the update back removes it from the ignored list and returns it to Session's
        // update list.
        row(list, "萤火手电筒").findViewById(R.id.tv_operation).performClick();
        assertTrue(waitUntil(() -> row(list, "萤火手电筒") == null));
        assertTrue(Session.get(context()).getUpdateList().containsKey("cn.example.firefly"));
    }

    @Test
    public void packageFilesOnStorageScanSortInstallDelete() throws Exception {
        // matchpark is installed at version 22, the same as its file on storage, so that row reads
        // as installed; worddaily has no installed package.
        installApp("cn.example.matchpark", 22, "消消乐园");
        File words = apkOnStorage("gfan/market/cn.example.worddaily.apk", 300,
                "cn.example.worddaily", 9, "单词背背");
        File match = apkOnStorage("Download/消消乐园.apk", 700, "cn.example.matchpark", 22, "消消乐园");
        PackageManagementActivity page = start(PackageManagementActivity.class);
        View root = page.getWindow().getDecorView();
        TextView delete = page.findViewById(R.id.all_delete_button);
        // The list is refreshed 100 ms after each file found; the summary when the walk ends.
        assertTrue(later(() -> "删除(0)".contentEquals(delete.getText())
                && row(root, "单词背背") != null && row(root, "消消乐园") != null));
        // 300 KB plus 700 KB is 1000 KB, and 1000 divided by 1024 is 0.977, which is shown as
        // 0.97M.
        assertTrue(texts(root).contains("个安装包，占用0.97M"));
        assertTrue(texts(row(root, "单词背背")).contains("0.29M\n未安装"));
        // 700 KB divided by 1024 is 0.684, so 0.68M; for 300 KB the result is 0.293, so 0.29M.
        assertTrue(texts(row(root, "消消乐园")).contains("0.68M\n已安装"));

        sortBy(page, 2); // 按大小: the bigger first
        assertTrue(waitUntil(() -> texts(root).indexOf("消消乐园") < texts(root).indexOf("单词背背")));
        sortBy(page, 0); // 按名称: by pinyin
        assertTrue(waitUntil(() -> texts(root).indexOf("单词背背") < texts(root).indexOf("消消乐园")));

        // The operation icon opens the row's options; started services are drained so the install
        // click's intent comes next.
        row(root, "单词背背").findViewById(R.id.iv_operation).performClick();
        drainStartedServices();
        row(root, "单词背背").findViewById(R.id.tv_option_install_state).performClick();
        assertEquals(words.getAbsolutePath(), shadowOf(page.getApplication())
                .getNextStartedService().getStringExtra(InstallService.PATH));

        ((android.widget.CheckBox) row(root, "消消乐园").findViewById(R.id.checkbox_package))
                .setChecked(true);
        // Ticking a box updates the count on the delete button.
        assertEquals("删除(1)", delete.getText().toString());
        delete.performClick();
        assertTrue(later(() -> row(root, "消消乐园") == null));
        assertTrue(!match.exists() && words.exists());
        // Only the 300 KB file is left, which gives 0.29M.
        assertTrue(texts(root).contains("共1个安装包，占用0.29M"));
    }

    @Test
    public void packageFilesScannedWhereDecimalsTakeAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // Under the German locale a plain String.format would write 0,29; the assert requires the
        // size to keep its dot. The default is restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            apkOnStorage("gfan/market/cn.example.worddaily.apk", 300, "cn.example.worddaily", 9, "单词背背");
            PackageManagementActivity page = start(PackageManagementActivity.class);
            View root = page.getWindow().getDecorView();
            TextView delete = page.findViewById(R.id.all_delete_button);
            assertTrue(later(() -> "删除(0)".contentEquals(delete.getText()) && row(root, "单词背背") != null));
            assertTrue(texts(row(root, "单词背背")).contains("0.29M\n未安装"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void selfUpdateFromTheMenuDownloadsAndInstalls() {
        wifi();
        memory();
        HomeActivity home = start(HomeActivity.class);
        MenuActivity menu = start(MenuActivity.class);
        // The first check runs against the server's current version, so the only result is the
        // up-to-date toast.
        menuItem(menu, "检查更新");
        assertTrue(ShadowToast.showedToast("正在检查更新，稍等片刻哦~"));
        assertTrue(waitUntil(() -> "已经是最新版啦~".equals(ShadowToast.getTextOfLatestToast())));

        // The server now advertises a newer version; finally puts it back so later tests see the
        // old one.
        MarketServer.shared().storeVersion(2, "1.1");
        try {
            menuItem(menu, "检查更新");
            assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()));
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("发现新版本\n星河商店有新版本1.1可以更新：\n星河商店新版：首页改版，下载更快更稳定。\n下次再说\n立即更新\n",
                    texts(dialog));
            drainStartedServices();
            find(dialog, "立即更新").performClick();
            // peekNextStartedService does not consume the intent, so the getNextStartedService
            // below still returns the same install request.
            assertTrue(waitUntil(() -> {
                Intent started = shadowOf(home.getApplication()).peekNextStartedService();
                return started != null && started.getStringExtra(InstallService.PATH) != null;
            }));
            // The self-update APK goes into the app's files directory, not into the download path.
            File apk = new File(home.getFilesDir(), "星河商店.apk");
            assertEquals(apk.getAbsolutePath(), shadowOf(home.getApplication())
                    .getNextStartedService().getStringExtra(InstallService.PATH));
            assertTrue(apk.length() > 256 * 1024);

            // Checked again with the new version on storage: the menu offers to install it.
            PackageInfo downloaded = new PackageInfo();
            // Registers the downloaded file as version 2 for this package, so the next check
            // treats the update as already downloaded and offers to install it.
            downloaded.packageName = context().getPackageName();
            downloaded.versionCode = 2;
            downloaded.versionName = "1.1";
            shadowOf(context().getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), downloaded);
            menuItem(menu, "检查更新");
            assertTrue(waitUntil(() -> texts(ShadowDialog.getLatestDialog()
                    .getWindow().getDecorView()).endsWith("稍后安装\n立即更新\n")));
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    "立即更新").performClick();
            // Idling runs the posted work, so the install service start has been recorded before
            // it is read.
            idle();
            assertEquals(apk.getAbsolutePath(), shadowOf(home.getApplication())
                    .getNextStartedService().getStringExtra(InstallService.PATH));
        } finally {
            MarketServer.shared().storeVersion(1, "1.0");
        }
    }

    @Test
    public void forcedSelfUpdateAtStartOffersOnlyUpdateOrExit() {
        wifi();
        memory();
        // Update level 2 turns the dialog into a forced update, with only exit and update buttons;
        // finally restores level 1.
        MarketServer.shared().storeVersion(2, "1.1").storeUpdateLevel("2");
        try {
            HomeActivity home = start(HomeActivity.class);
            assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()));
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("发现新版本\n星河商店新版本1.1必须更新后才能继续使用：\n星河商店新版：首页改版，下载更快更稳定。\n退出\n立即更新\n",
                    texts(dialog));
            drainStartedServices();
            find(dialog, "退出").performClick();
            assertTrue(waitUntil(home::isFinishing));
            // Exit finishes the home page and starts a service with the clear extra set to 1.
            assertEquals(1, shadowOf(home.getApplication()).getNextStartedService()
                    .getIntExtra("clear", 0));
        } finally {
            MarketServer.shared().storeVersion(1, "1.0").storeUpdateLevel("1");
        }
    }

    @Test
    public void fileWithAnotherMd5IsRefusedAndShownAsFailed() {
        wifi();
        ProductDetailActivity page = detail("1009", "单词背背");
        // The observer watches without holding, since this transfer is only expected to fail.
        transfers.watch();
        // The MD5 passed here differs from the file's, so the finished file is refused.
        enqueue("cn.example.worddaily-9.apk", "单词背背", "cn.example.worddaily",
                "0123456789abcdef0123456789abcdef");
        runDownloadService();
        TextView status = page.findViewById(R.id.status_info);
        assertTrue(waitUntil(() -> "文件校验失败(486)".contentEquals(status.getText())));
        // The row goes straight from its first two states to the failure code, and the file is
        // removed.
        transfers.assertWent(190, 192, 486);
        assertTrue(!new File(Constants.DOWNLOAD_PATH, "cn.example.worddaily.apk").exists());
    }

    @Test
    public void onMobileDataADownloadWaitsForTheUsersYesAndCanBeCanceled() {
        // On mobile data the download button first shows a confirmation dialog instead of starting
        // the service.
        network(ConnectivityManager.TYPE_MOBILE);
        ProductDetailActivity page = detail("1016", "五子连珠");
        transfers.holdFirstTransfer();
        TextView status = page.findViewById(R.id.status_info);
        page.findViewById(R.id.info_action_1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView())
                .contains("当前为移动网络，继续下载将消耗流量，是否继续？"));
        find(dialog.getWindow().getDecorView(), "取消").performClick();
        // The looper runs for 500 ms so a wrongly started service would have been recorded by now.
        settle(Duration.ofMillis(500));
        assertEquals(null, shadowOf(page.getApplication()).getNextStartedService());

        page.findViewById(R.id.info_action_1).performClick();
        dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), "确认").performClick();
        runDownloadService();
        assertTrue(waitUntil(() -> status.getText().toString().startsWith("下载中 0%，剩余")));
        // Cancel: the download, its row and its file go; the page offers the download again.
        page.findViewById(R.id.cancel).performClick();
        transfers.letGo();
        assertTrue(waitUntil(() -> Session.get(context()).getDownloadingList().isEmpty()
                && page.findViewById(R.id.info_action_1).isShown()));
        assertEquals("下载", ((TextView) page.findViewById(R.id.info_action_1_tv)).getText().toString());
        // The transfer ends with the canceled code, not a completion, and the partial file is
        // deleted afterwards.
        transfers.assertWent(190, 192, 490);
        File part = new File(Constants.DOWNLOAD_PATH, "cn.example.fiveinrow.apk");
        assertTrue(waitUntil(() -> !part.exists()));
    }

    @Test
    public void aPaidAppIsNotHandedOut() {
        wifi();
        ProductDetailActivity page = detail("1010", "墨香阅读");
        // For this app the server refuses the file, so the page shows a toast and never starts
        // DownloadService.
        page.findViewById(R.id.info_action_1).performClick();
        assertTrue(waitUntil(() -> "无下载文件的权限".equals(ShadowToast.getTextOfLatestToast())));
        settle(Duration.ofMillis(500));
        assertEquals(null, shadowOf(page.getApplication()).getNextStartedService());
        assertTrue(Session.get(context()).getDownloadingList().isEmpty());
    }

    // ------------------------------------------------------------------ helpers
    private static void menuItem(MenuActivity menu, String title) {
        // The grid position comes from the item view itself, so the click reaches the same adapter
        // entry a tap would; idle then runs what the click posted.
        android.widget.GridView grid = menu.findViewById(R.id.gv_menu_manager);
        View item = find(grid, title);
        int position = grid.getPositionForView(item);
        grid.performItemClick(item, position, position);
        idle();
    }

    /** Like waitUntil, with the main looper's clock moving on: for what a page posts delayed. */
    private static boolean later(java.util.function.BooleanSupplier condition) {
        // This is at most 50 rounds of 100 ms, i.e. five seconds of looper time, with the
        // condition checked after each round.
        for (int i = 0; i < 50; i++) {
            settle(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Picks the item of the sort menu behind the title bar's right button. */
    private static void sortBy(PackageManagementActivity page, int item) {
        // The sort menu opens in its own window, so every window is searched for a shown one that
        // contains the list.
        page.findViewById(R.id.top_rt_iv2).performClick();
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView menu = window.findViewById(R.id.lv);
            if (menu != null && window.isShown()) {
                // The menu's children are indexed by position, which assumes every item is laid
                // out.
                menu.performItemClick(menu.getChildAt(item), item, item);
                idle();
                return;
            }
        }
        throw new AssertionError("no sort menu");
    }

    /**
     * An APK file on external storage; the host's package parser is told what it holds (the
     * server's files are stand-ins no parser reads).
     */
    private static File apkOnStorage(String path, int kb, String pkg, int versionCode, String label)
            throws java.io.IOException {
        // The file is created under external storage, the location the package page scans.
        File file = new File(android.os.Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // The file is kb times 1024 zero bytes; 300 gives 307200 bytes, which the page shows as
        // 0.29M.
        java.nio.file.Files.write(file.toPath(), new byte[kb * 1024]);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        // The version name is derived from the code, e.g. 9 gives 9.0.
        info.versionName = versionCode + ".0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), info);
        return file;
    }

    /** The apps installed so far were there when the app started (GfanApplication reads them). */
    private static void installedAtStart() {
        // Makes Session read the installed packages again, so apps added through installApp count
        // as present from the start.
        Session.get(context()).getInstalledAppsInfoReset();
    }

    /** The page of AppManagerActivity run under this id ("one", "two", "three"). */
    private static View page(AppManagerActivity manager, String id) {
        // Reads the activity's private field named manager through reflection; the id must be one
        // the activity started, or getActivity finds nothing.
        android.app.LocalActivityManager pages = ReflectionHelpers.getField(manager, "manager");
        return pages.getActivity(id).getWindow().getDecorView();
    }

    /**
     * AppManagerActivity on the page the app's callers ask for. Its pages are activities run by
     * a LocalActivityManager. On SDK 35 ActivityThread then asks whether the intent is for the
     * SDK sandbox, through a system context Robolectric has not made: the host has no sandbox,
     * its flag goes off.
     */
    private static AppManagerActivity manager(int key) {
        // Replaces the flag set with one that answers false for every flag. It has to run before
        // the activity starts its pages.
        ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS",
                new com.android.sdksandbox.flags.CustomFeatureFlags((flag, value) -> false));
        Intent intent = new Intent(context(), AppManagerActivity.class);
        intent.putExtra("manager.key", key);
        return start(AppManagerActivity.class, intent);
    }

    /** A download enqueued through Session's DownloadManager, as the app's lists do. */
    private static void enqueue(String file, String title, String pkg, String md5) {
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(System.getProperty("gfan.api.url") + "files/" + file));
        request.setTitle(title);
        request.setPackageName(pkg);
        request.setSourceType(0);
        // The MD5 may be null, as in most tests; a value that differs from the file's leads to the
        // failure checked in the MD5 test.
        request.setMD5(md5);
        Session.get(context()).getDownloadManager().enqueue(context(), request, null);
    }

    /** The item of the shown popup window with this title. */
    private static View popupItem(String title) {
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            View found = find(window, title);
            // Returns the item view that holds the matching text, not the text view, so a click
            // reaches the item.
            if (found != null) {
                return (View) found.getParent();
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** The row of the list that shows the name, or null. */
    /** The row's view has its height, within the row: a row cut too short squeezes its last lines. */
    private static boolean fits(View row, int id) {
        View view = row.findViewById(id);
        int[] rowAt = new int[2];
        int[] at = new int[2];
        row.getLocationInWindow(rowAt);
        view.getLocationInWindow(at);
        // Example: a row at y 100 with height 80 and a view at y 150 with height 40 gives 190 >
        // 180, so false; a view of height 0 also fails.
        return view.getHeight() > 0 && at[1] + view.getHeight() <= rowAt[1] + row.getHeight();
    }

    private static View row(View root, String name) {
        // A ListView is searched only over its laid-out children, and it is not searched any
        // deeper for other lists.
        if (root instanceof ListView) {
            ListView list = (ListView) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // The row's texts must contain the name directly followed by a line break.
                if (texts(child).contains(name + "\n")) {
                    return child;
                }
            }
        } else if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first search: the first match in child order wins.
                View found = row(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView download(View root, String name) {
        View row = row(root, name);
        // Returns null when no row shows the name.
        return row == null ? null : (TextView) row.findViewById(R.id.common_list_item_download);
    }

    private static void wifi() {
        network(ConnectivityManager.TYPE_WIFI);
    }

    private static ProductDetailActivity detail(String pid, String name) {
        Intent intent = new Intent(context(), ProductDetailActivity.class);
        intent.putExtra("extra.key.pid", pid);
        intent.putExtra("extra.key.name", name);
        ProductDetailActivity page = start(ProductDetailActivity.class, intent);
        // The action button is shown only after the product's details have loaded, so tests may
        // click it right away.
        assertTrue(waitUntil(() -> page.findViewById(R.id.info_action_1) != null
                && page.findViewById(R.id.info_action_1).isShown()));
        return page;
    }

    /**
     * The app started DownloadService (Robolectric creates no service on startService): run it.
     */
    private static void runDownloadService() {
        assertTrue(waitUntil(() -> {
            Intent started;
            // Started intents are consumed until DownloadService's is found; the others are
            // dropped. If none arrives, waitUntil fails and so does the assert.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (DownloadService.class.getName().equals(started.getComponent().getClassName())) {
                    // The service is built and started once for each call, with the intent the app
                    // sent.
                    Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
                    return true;
                }
            }
            return false;
        }));
    }

    private static void drainStartedServices() {
        // Discards every queued start, so the next getNextStartedService returns only what comes
        // after.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
    }
    /**
     * Watches the download table as DownloadService writes it, on the writing thread: keeps the
     * statuses the rows go through, and can hold the first transfer once its row is running with
     * the server's size known, until the test lets it go (a loopback transfer is otherwise over
     * before the main looper runs).
     */
    private static final class Transfers extends ContentObserver {

        /**
         * Filled on the service thread and read on the test thread, so all access is synchronized
         * on the observer.
         */
        private final List<Integer> mStatuses = new ArrayList<Integer>();

        /**
         * The count is 1, so once it is counted down it stays open; letGo and release both open
         * it, and only one hold ever blocks.
         */
        private final CountDownLatch mGo = new CountDownLatch(1);

        /**
         * Set on the test thread before registration and then read and cleared under the lock in
         * onChange.
         */
        private boolean mHold;

        Transfers() {
            // With no Handler, changes are not posted to a looper, which is what lets onChange
            // block the thread that notifies.
            super(null);
        }

        void holdFirstTransfer() {
            mHold = true;
            watch();
        }

        /** Registers behind Session's cursor, so that Session hears each change first. */
        void watch() {
            // Waits until some observer, Session's, is registered on the URI, so this one is added
            // after it.
            assertTrue(waitUntil(() -> !shadowOf(context().getContentResolver())
                    .getContentObservers(Impl.CONTENT_URI).isEmpty()));
            // notifyForDescendants is true, so changes to single rows under the URI also arrive
            // here.
            context().getContentResolver().registerContentObserver(Impl.CONTENT_URI, true, this);
        }

        synchronized List<Integer> statuses() {
            // Returns a copy made under the lock, so callers compare a stable snapshot.
            return new ArrayList<Integer>(mStatuses);
        }

        /** The writing thread hears a change after Session does: waits for it to catch up. */
        void assertWent(Integer... statuses) {
            // waitUntil's result is ignored; the assertEquals that follows reports both lists if
            // they never matched.
            waitUntil(() -> statuses().equals(List.of(statuses)));
            assertEquals(List.of(statuses), statuses());
        }

        /** Lets the held transfer on, once DownloadService has seen the change made meanwhile. */
        void letGo() {
            // Only a live thread named exactly DownloadService has its looper idled; the transfer
            // threads named DownloadService- run no looper here.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ("DownloadService".equals(looper.getThread().getName())
                        && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            mGo.countDown();
        }

        void release() {
            mGo.countDown();
        }

        @Override
        public void onChange(boolean selfChange) {
            int status = 0;
            long total = 0;
            // Only the newest row, the highest _ID, is read, so the statuses track the most
            // recently inserted download.
            try (Cursor c = context().getContentResolver().query(Impl.CONTENT_URI, new String[] {
                    Impl.COLUMN_STATUS, Impl.COLUMN_TOTAL_BYTES
            }, null, null, Impl._ID + " DESC")) {
                // With no cursor or no rows there is nothing to record, so the change is ignored.
                if (c == null || !c.moveToFirst()) {
                    return;
                }
                status = c.getInt(0);
                total = c.getLong(1);
            }
            boolean hold;
            synchronized (this) {
                // A status is appended only when it differs from the last one, so repeated writes
                // with the same status count once.
                if (mStatuses.isEmpty() || mStatuses.get(mStatuses.size() - 1) != status) {
                    mStatuses.add(status);
                }
                // Holds only on a transfer thread, once the row is running and the server's total
                // size is known.
                hold = mHold && status == Impl.STATUS_RUNNING && total > 0
                        && Thread.currentThread().getName().startsWith("DownloadService-");
                if (hold) {
                    // Cleared inside the lock, so only the first matching change blocks.
                    mHold = false;
                }
            }
            if (hold) {
                try {
                    // Waits outside the lock, so the test thread can still read statuses. The
                    // result is ignored: after ten seconds the transfer goes on anyway.
                    mGo.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, so code later on this thread still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
