/*
 * Exercises the store's tool features end to end under Robolectric: the settings list, the
 * speed-up white list and process killing, the desktop speed-up icon, data-package unpacking
 * through InstallService and UnZipActivity, the floating assistant windows, alarms fired into
 * AlarmNotificationService, notification broadcasts, package add and remove bookkeeping, download
 * pausing on mobile data, and the Messenger-driven batch download service. Each test sets state
 * through the Session singleton, the shadow package manager, the download provider or files on
 * external storage. It then triggers the app through an activity, a broadcast or a service, and
 * reads the effects back through Robolectric shadows. Robolectric records service starts instead
 * of running them, so a test takes the recorded intent with started() and builds the service
 * itself with that intent.
 */
package com.galnovio.gfan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.service.AlarmNotificationService;
import com.galnovio.gfan.common.service.FloatWindowService;
import com.galnovio.gfan.common.service.InstallService;
import com.galnovio.gfan.common.util.AlarmManageUtils;
import com.galnovio.gfan.common.util.AppStatusService;
import com.galnovio.gfan.common.util.BatchDownloadService;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.ui.activity.AppManagerActivity;
import com.galnovio.gfan.ui.activity.HomeActivity;
import com.galnovio.gfan.ui.activity.MenuActivity;
import com.galnovio.gfan.ui.activity.PreferenceActivity;
import com.galnovio.gfan.ui.activity.SearchActivity;
import com.galnovio.gfan.ui.activity.SpeedActivity;
import com.galnovio.gfan.ui.activity.UnZipActivity;
import com.galnovio.gfan.ui.dialog.AlertDialogS;
import com.galnovio.gfan.ui.widget.FloatWindowRecommandView;
import com.galnovio.gfan.ui.widget.FloatWindowSmallView;
import com.galnovio.gfan.ui.activity.WhiteListActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import marketstub.MarketServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Settings, speed-up, unzip, floating assistant, background services and receivers. */
public class ToolJobsTest extends AppTest {

    /** The view of the list's row at this adapter position (the list must show it). */
    private static View row(ListView list, int position) {
        // getChildAt takes an index among the laid-out children, not an adapter position, so the
        // first visible position is subtracted; a row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Registers the package with the shadow package manager and then announces it, so the app's
     * package receivers react as they would to a real install and can look the package up while
     * handling the broadcast.
     */
    private static PackageInfo install(String packageName, String label, boolean game) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_IS_GAME is the only flag set, so a non-game gets flags 0.
        info.applicationInfo.flags = game ? ApplicationInfo.FLAG_IS_GAME : 0;
        shadowOf(context().getPackageManager()).installPackage(info);
        // The broadcast comes after installPackage so that the package already exists when the app
        // handles ACTION_PACKAGE_ADDED.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, packageName);
        return info;
    }
    /** The last start of the service among those the app asked for since the last look, or null. */
    private static Intent started(Class<?> service) {
        Intent found = null;
        // getNextStartedService removes each intent it returns, so this loop empties the whole
        // record: later calls see only newer starts, and starts of other services are dropped
        // along the way.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
            if (service.getName().equals(next.getComponent().getClassName())) {
                // Later matches overwrite earlier ones, so two starts of the same service give the
                // second.
                found = next;
            }
        }
        return found;
    }

    private static ActivityManager.RunningAppProcessInfo process(String packageName, int pid) {
        // The package is the process's only pkgList entry, which is how a process is tied to an
        // app when processes are matched by package.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                packageName, pid, new String[] { packageName });
        // IMPORTANCE_CACHED marks the process as a cached background one rather than a foreground
        // one.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        return process;
    }

    // ---------------------------------------------------------------- 31 settings

    /** Each switch of the settings is stored and comes back in a new process (a fresh Session). */
    @Test
    @Config(qualifiers = "h2000dp")
    public void settingsAreStoredAndReadBack() {
        // The flags are read before any click, so each can be checked against its own negation
        // afterwards, whatever its default.
        Session session = Session.get(context());
        boolean[] before = { session.isStopDownloadImage(), session.isAlertInstall(),
                session.isAlert2g3g(), session.isAutoDelete(), session.isAutoUpdate(),
                session.isZeroUpdate(), session.isNotificationUpdateApps(),
                session.isGameAutoIntoWhiteList(), session.isGameSpeedUp(), session.isFloatWindowSet() };
        // The h2000dp qualifier makes the screen tall enough that every row is laid out, so row()
        // finds each position without scrolling.
        PreferenceActivity activity = start(PreferenceActivity.class);
        assertEquals("设置", title(activity));
        ListView list = activity.findViewById(android.R.id.list);
        // These ten positions are the checkbox rows, one for each flag in before; one click on
        // each flips it once. Other positions such as 6 (install location) and 12 (white list) are
        // not checkboxes.
        for (int position : new int[] { 0, 2, 3, 4, 8, 9, 10, 13, 14, 16 }) {
            row(list, position).findViewById(android.R.id.checkbox).performClick();
        }
        // Runs the work the clicks queued, including the service stop checked next.
        idle();
        // the float window switch turned off stops the assistant's service
        assertEquals(FloatWindowService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());

        // Closing and fetching again gives a fresh Session, so the values after this point have to
        // come from storage, not from fields of the old object.
        session.close();
        session = Session.get(context());
        boolean[] after = { session.isStopDownloadImage(), session.isAlertInstall(),
                session.isAlert2g3g(), session.isAutoDelete(), session.isAutoUpdate(),
                session.isZeroUpdate(), session.isNotificationUpdateApps(),
                session.isGameAutoIntoWhiteList(), session.isGameSpeedUp(), session.isFloatWindowSet() };
        for (int i = 0; i < before.length; i++) {
            // Every flag must now be the opposite of its start; the message names the index that
            // failed.
            assertEquals("setting " + i, !before[i], after[i]);
        }
        // with the setting off the home screen's start of the assistant starts nothing
        Utils.startFloatWindow(context(), false);
        // Null means no start of FloatWindowService was recorded anywhere in this test, since
        // started() drains every recorded start.
        assertNull(started(FloatWindowService.class));
    }

    /** The install location needs auto install first; the white list row opens its screen. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void settingsInstallLocationAndWhiteListRows() {
        PreferenceActivity activity = start(PreferenceActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        // The id argument equals the position, as for a plain adapter; position 6 is the install
        // location row.
        list.performItemClick(row(list, 6), 6, 6);
        assertEquals("请先打开自动安装，再选择安装位置", ShadowToast.getTextOfLatestToast());
        // The position stays 0, so the refused choice was not stored.
        assertEquals(0, Session.get(context()).getAppPosition());

        list.performItemClick(row(list, 12), 12, 12);
        // Pops the single activity start the white list row asked for.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhiteListActivity.class.getName(), next.getComponent().getClassName());
    }

    // ---------------------------------------------------------------- 32 white list

    /** An app put on the speed-up white list survives the speed-up; clear empties the list. */
    @Test
    public void whiteListKeepsAppsFromSpeedUp() {
        install("cn.example.keepme", "留着我", false);
        install("cn.example.killme", "关掉我", false);
        WhiteListActivity activity = start(WhiteListActivity.class);
        View overlay = activity.findViewById(R.id.iv_bg);
        // The overlay covers the screen at first; one tap on it hides it.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        ListView list = activity.findViewById(android.R.id.list);
        // The installed apps fill the list asynchronously, so the test polls until the labelled
        // row appears.
        assertTrue(waitUntil(() -> texts(list).contains("留着我")));
        View keep = null;
        // Only laid-out rows are scanned; waitUntil above has made sure the row is among them.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("留着我")) {
                keep = list.getChildAt(i);
            }
        }
        Button add = keep.findViewById(R.id.white_btn_add);
        assertEquals("加入白名单", add.getText().toString());
        add.performClick();
        // The button's label flips between the add and remove texts as the package joins the list.
        assertEquals("解除", add.getText().toString());
        // With a single entry the stored white list is exactly that package name.
        assertEquals("cn.example.keepme", Session.get(context()).getWhiteList());

        ActivityManager am = context().getSystemService(ActivityManager.class);
        shadowOf(am).setProcesses(Arrays.asList(process("cn.example.keepme", 101),
                process("cn.example.killme", 102)));
        // killProcesses writes its count into this array; only result[0] is checked.
        int[] result = new int[2];
        Utils.killProcesses(context(), result);
        // Two background processes go in, one is on the white list, so one is killed.
        assertEquals(1, result[0]);
        // The shadow keeps the last package passed to killBackgroundProcesses, which is the
        // package not on the list.
        assertEquals("cn.example.killme", shadowOf(am).getBackgroundPackage());

        activity.findViewById(R.id.clear).performClick();
        idle();
        // After clear the stored list is the empty string and the row's button is back to its add
        // label.
        assertEquals("", Session.get(context()).getWhiteList());
        assertEquals("加入白名单", add.getText().toString());
    }

    // ---------------------------------------------------------------- 33 speed-up
    /**
     * The menu's speed-up kills the background apps, says how many, and pins the desktop speed-up
     * icon, which runs the speed-up over the desktop: within two minutes of the last one "already
     * at its best", later "cleaned N apps, freed M MB".
     */
    @Test
    public void speedUpFromMenuAndDesktopIcon() {
        memory();
        ActivityManager am = context().getSystemService(ActivityManager.class);
        // One background process, so the toast must end with a count of 1.
        shadowOf(am).setProcesses(Arrays.asList(process("cn.example.sleepy", 201)));
        MenuActivity menu = start(MenuActivity.class);
        menu.findViewById(R.id.sv_go_speed).performClick();
        // The toast comes asynchronously; String.valueOf turns a missing toast into "null" so the
        // startsWith check cannot throw while polling.
        assertTrue(waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("性能提升")));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("共清理1个进程"));
        assertEquals("cn.example.sleepy", shadowOf(am).getBackgroundPackage());

        ShortcutManager shortcuts = context().getSystemService(ShortcutManager.class);
        // The menu's speed-up pins the desktop shortcut; it is taken as the first pinned shortcut.
        ShortcutInfo icon = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("手机加速", icon.getShortLabel().toString());
        // The shortcut's intent is copied so that setting source bounds does not change the pinned
        // one; the rect stands for the icon's place on the desktop, which SpeedActivity needs or
        // it closes (see speedUpWithoutIconPlaceCloses).
        Intent tap = new Intent(icon.getIntent());
        tap.setSourceBounds(new Rect(20, 400, 100, 480));
        assertEquals(SpeedActivity.class.getName(), tap.getComponent().getClassName());

        // New pids for the same package and a second package, so the later run has two processes
        // to clean.
        shadowOf(am).setProcesses(Arrays.asList(process("cn.example.sleepy", 202),
                process("cn.example.dozy", 203)));
        // just sped up from the menu: the icon says the phone is at its best
        SpeedActivity optimal = Robolectric.buildActivity(SpeedActivity.class, tap).setup()
                .windowFocusChanged(true).get();
        assertTrue(showsWithin(optimal, "达到最佳状态"));
        // Each poll moves the looper on 100 ms so the activity's delayed close can run.
        assertTrue(waitUntil(() -> {
            settle(Duration.ofMillis(100));
            return optimal.isFinishing();
        }));

        // three minutes later (the speed-up reads the wall clock, which the host does not move)
        SharedPreferences sp = context().getSharedPreferences(SpeedActivity.SP_FILE_NAME, 0);
        // The stored start time is moved back 3 minutes instead of moving the clock: a start at T
        // becomes T minus 180000 ms, so the elapsed time is over the two-minute window and a full
        // speed-up runs.
        sp.edit().putLong(SpeedActivity.SP_START_TIME,
                sp.getLong(SpeedActivity.SP_START_TIME, 0) - 3 * 60 * 1000).commit();
        SpeedActivity speed = Robolectric.buildActivity(SpeedActivity.class, tap).setup()
                .windowFocusChanged(true).get();
        assertTrue(showsWithin(speed, "共清理2个应用"));
        // Both processes are killed; the shadow reports the last one, the second in the list.
        assertEquals("cn.example.dozy", shadowOf(am).getBackgroundPackage());
    }

    /**
     * Runs the looper and draws the screen, as a device draws its frames (the speed-up's spinner
     * starts when it is first drawn), until the screen shows the text.
     */
    private static boolean showsWithin(Activity activity, String text) {
        // The decor view must have a nonzero size after setup, because createBitmap rejects a
        // width or height of 0.
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888));
        return waitUntil(() -> {
            // Drawing on each poll lets anything that starts on its first draw begin, as on a
            // device.
            screen.draw(canvas);
            settle(Duration.ofMillis(100));
            return texts(screen).contains(text);
        });
    }

    /** Started without the icon's place (not from the desktop) the speed-up closes at once. */
    @Test
    public void speedUpWithoutIconPlaceCloses() {
        assertTrue(start(SpeedActivity.class).isFinishing());
    }

    // ---------------------------------------------------------------- 34 data package

    /**
     * A downloaded game data package: the APK, a data file, and last a data file that is a named
     * pipe here, so the unpacking waits at it until the test reads it (a big file being written).
     */
    private static File dataPackage() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // The data file that becomes a pipe is packed last, so the APK and readme are extracted
        // before the unpacking blocks.
        File zip = pack("星河冒险.zip", "xinghe.apk", "XingheData/readme.txt", "XingheData/level.dat");
        File pipe = new File(storage, "XingheData/level.dat");
        pipe.getParentFile().mkdirs();
        // mkfifo fails when the path already exists, so any file left at that path is deleted
        // first.
        pipe.delete();
        // mkfifo runs as a host process and must exit with 0; a write to the pipe blocks until a
        // reader opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        return zip;
    }

    /** A package in the store's download folder that holds these entries. */
    private static File pack(String name, String... entries) throws IOException {
        // Packages are written into gfan/market on external storage; an extracted APK later lands
        // beside them.
        File market = new File(Environment.getExternalStorageDirectory(), "gfan/market");
        market.mkdirs();
        File zip = new File(market, name);
        // try-with-resources closes the ZipOutputStream, which writes the archive's central
        // directory; without that the file would not read as a zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(data(entry));
                out.closeEntry();
            }
        }
        return zip;
    }

    /** What the package holds under the name (it packs small, so the progress reaches 100%). */
    private static byte[] data(String name) {
        // The line repeats 100 times: for "xinghe.apk" it is 8 + 10 + 1 = 19 characters, so 1900
        // bytes.
        return ("data of " + name + "\n").repeat(100).getBytes(StandardCharsets.UTF_8);
    }

    /** Reads the pipe on a thread of its own (opening it lets the unpacking go on). */
    private static ByteArrayOutputStream drain(File pipe) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Opening a pipe for reading blocks until a writer opens it, so the read runs on its own
        // thread and the test goes on.
        Thread reader = new Thread(() -> {
            try (FileInputStream in = new FileInputStream(pipe)) {
                // transferTo copies until the writer closes the pipe; ByteArrayOutputStream's
                // methods are synchronized, so the test thread can poll toByteArray meanwhile.
                in.transferTo(bytes);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread does not keep the JVM alive if nothing ever writes to the pipe.
        reader.setDaemon(true);
        reader.start();
        return bytes;
    }

    /** Hands the package to InstallService as the app does, and runs the service. */
    private static Intent installDataPackage(File zip) {
        Utils.installApk(context(), zip);
        // installApk only records a start of InstallService; the recorded intent is taken here and
        // the service is built with it.
        Intent install = started(InstallService.class);
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(InstallService.class, install).create().startCommand(0, 1);
        return install;
    }

    private static Intent nextActivity() {
        // A one-element array lets the lambda keep the intent it pops.
        Intent[] next = new Intent[1];
        // The activity is started from the unpacking's background work, so the test polls for it.
        assertTrue(waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null));
        return next[0];
    }

    /** The package unpacks to storage under its dialog's progress; its APK goes to the installer. */
    @Test
    public void dataPackageUnpacksAndInstalls() throws Exception {
        File zip = dataPackage();
        installDataPackage(zip);
        Intent dialog = nextActivity();
        assertEquals(UnZipActivity.class.getName(), dialog.getComponent().getClassName());
        // Robolectric records the dialog's start without launching it, so the test starts
        // UnZipActivity with that intent.
        UnZipActivity unzip = start(UnZipActivity.class, dialog);
        assertEquals("星河冒险", ((TextView) unzip.findViewById(R.id.tv_title)).getText().toString());

        File storage = Environment.getExternalStorageDirectory();
        // The reader is opened only now; until then the unpacking waits at the pipe after the
        // first two entries.
        ByteArrayOutputStream level = drain(new File(storage, "XingheData/level.dat"));
        Intent installer = nextActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        File apk = new File(storage, "gfan/market/xinghe.apk");
        // The installer gets the extracted APK as a file URI next to the package in gfan/market.
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertArrayEquals(data("xinghe.apk"), Files.readAllBytes(apk.toPath()));
        assertArrayEquals(data("XingheData/readme.txt"),
                Files.readAllBytes(new File(storage, "XingheData/readme.txt").toPath()));
        // The pipe's bytes arrive on the reader thread, so the comparison is polled.
        assertTrue(waitUntil(() -> Arrays.equals(data("XingheData/level.dat"), level.toByteArray())));
        assertTrue(waitUntil(unzip::isFinishing));
        // With every entry written the progress text reads 100%.
        assertEquals("100%", ((TextView) unzip.findViewById(R.id.tv_pg)).getText().toString());
    }

    /**
     * A package of data files alone unpacks and frees its place; one whose APK sits in a folder
     * hands that APK to the installer.
     */
    @Test
    public void dataPackageWithoutApkOrWithApkInAFolder() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File saves = pack("存档.zip", "SaveData/slot1.sav");
        installDataPackage(saves);
        assertEquals(UnZipActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The package's path leaves the set of installs in progress once its unpacking ends.
        assertTrue(waitUntil(() -> !Session.get(context()).getIngInstalls().contains(saves.getPath())));
        assertArrayEquals(data("SaveData/slot1.sav"),
                Files.readAllBytes(new File(storage, "SaveData/slot1.sav").toPath()));
        // A package without an APK starts no installer; the only started activity was popped
        // above.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        installDataPackage(pack("星河山谷.zip", "game/valley.apk", "ValleyData/map.dat"));
        File apk = new File(storage, "gfan/market/game/valley.apk");
        // peekNextStartedActivity does not remove the intent, so polling leaves the record
        // unchanged.
        assertTrue(waitUntil(() -> {
            Intent last = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return last != null && Uri.fromFile(apk).equals(last.getData());
        }));
        // The APK keeps its folder inside the package: game/valley.apk is extracted under
        // gfan/market/game.
        assertArrayEquals(data("game/valley.apk"), Files.readAllBytes(apk.toPath()));
    }

    /**
     * While a package unpacks, the same package is refused; cancel stops the unpacking and nothing
     * goes to the installer; a package that is no zip closes the dialog.
     */
    @Test
    public void dataPackageCancelAndBrokenPackage() throws Exception {
        File zip = dataPackage();
        Intent install = installDataPackage(zip);
        // The dialog is up while the unpacking is blocked at the pipe, which has no reader yet.
        UnZipActivity unzip = start(UnZipActivity.class, nextActivity());
        context().startService(install);
        // A second service instance gets the same package with start id 2; the refusal comes from
        // the install-in-progress record, not from the first instance.
        Robolectric.buildService(InstallService.class, install).create().startCommand(0, 2);
        assertEquals("正在安装，请稍等", ShadowToast.getTextOfLatestToast());

        // bt is the dialog's cancel button.
        unzip.findViewById(R.id.bt).performClick();
        idle();
        assertTrue(unzip.isFinishing());
        File pipe = new File(Environment.getExternalStorageDirectory(), "XingheData/level.dat");
        // Opening the reader lets the blocked writer continue and the cancelled unpacking end.
        ByteArrayOutputStream level = drain(pipe);
        assertTrue(waitUntil(() -> !Session.get(context()).getIngInstalls().contains(zip.getPath())));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Nothing reached the pipe, so the cancelled unpacking wrote no data to it.
        assertEquals(0, level.size());

        // The same path now holds plain text, which cannot be read as a zip.
        Files.write(zip.toPath(), data("no zip"));
        installDataPackage(zip);
        UnZipActivity broken = start(UnZipActivity.class, nextActivity());
        // 1200 ms of looper time gives the dialog time to learn of the failure and close.
        settle(Duration.ofMillis(1200));
        assertTrue(broken.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- 35 floating assistant

    private static List<View> floatWindows() {
        // The shadow window manager keeps every view added to it; the assistant's windows are
        // among these.
        return ((ShadowWindowManagerImpl) Shadow.extract(context().getSystemService(Context.WINDOW_SERVICE)))
                .getViews();
    }

    /**
     * Returns the first window of the type, or null when none is showing.
     */
    private static <T extends View> T floatWindow(Class<T> type) {
        for (View view : floatWindows()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    /**
     * obtain takes down time, event time, action, x, y and meta state; the event is recycled once
     * dispatched.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The icon in its grid of shortcuts on the assistant's panel. */
    private static View shortcut(View panel, String title) {
        idle();
        GridView grid = panel.findViewById(R.id.grid_navigation);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(title)) {
                return grid.getChildAt(i).findViewById(R.id.iv);
            }
        }
        throw new AssertionError(title + " not on the panel");
    }

    /**
     * The home screen starts the assistant: a small window that is dragged to a screen side; a tap
     * opens the panel with the server's most downloaded apps and shortcuts to the sections and
     * search.
     */
    @Test
    public void floatingAssistant() {
        ShadowSettings.setCanDrawOverlays(true);
        // Starting the assistant records a start of FloatWindowService, which the test then runs
        // itself.
        Utils.startFloatWindow(context(), false);
        Intent service = started(FloatWindowService.class);
        Robolectric.buildService(FloatWindowService.class, service).create().startCommand(0, 1);
        FloatWindowSmallView small = floatWindow(FloatWindowSmallView.class);
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) small.getLayoutParams();
        int width = context().getResources().getDisplayMetrics().widthPixels;
        // The small window begins at the right edge: its x equals the screen width in pixels.
        assertEquals(width, place.x);
        int top = place.y;

        touch(small, MotionEvent.ACTION_DOWN, width - 10, 300);
        // The move goes from (width - 10, 300) to (60, 200): y changes by 200 - 300 = -100, and
        // the window ends near the left side, where it settles at x 0.
        touch(small, MotionEvent.ACTION_MOVE, 60, 200);
        touch(small, MotionEvent.ACTION_UP, 60, 200);
        assertEquals(0, place.x);
        assertEquals(top - 100, place.y);

        // A down and up at one point with no move counts as a tap, which swaps the small window
        // for the panel.
        touch(small, MotionEvent.ACTION_DOWN, 20, 220);
        touch(small, MotionEvent.ACTION_UP, 20, 220);
        assertNull(floatWindow(FloatWindowSmallView.class));
        FloatWindowRecommandView panel = floatWindow(FloatWindowRecommandView.class);
        // The panel's apps come from the server, so the test waits for the first one.
        assertTrue(waitUntil(() -> texts(panel).contains("剑影江湖")));
        assertTrue(texts(panel).contains("消消乐园\n"));
        assertTrue(texts(panel).contains("悦听音乐\n"));

        shortcut(panel, "游戏").performClick();
        // The section shortcut starts HomeActivity, closes the panel and shows the small window
        // again.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The section is passed as the FLOAT_NAVIGATION extra, here 2908.
        assertEquals(2908, home.getIntExtra(FloatWindowRecommandView.FLOAT_NAVIGATION, -1));
        assertNull(floatWindow(FloatWindowRecommandView.class));
        assertNotNull(floatWindow(FloatWindowSmallView.class));

        small = floatWindow(FloatWindowSmallView.class);
        touch(small, MotionEvent.ACTION_DOWN, 20, 220);
        touch(small, MotionEvent.ACTION_UP, 20, 220);
        shortcut(floatWindow(FloatWindowRecommandView.class), "搜索").performClick();
        // The search shortcut also goes through HomeActivity, which is started here with that
        // intent so that it starts SearchActivity in turn.
        HomeActivity homeActivity = start(HomeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(SearchActivity.class.getName(),
                shadowOf(homeActivity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Without the permission to draw over other apps the assistant's service stops at once. */
    @Test
    public void floatingAssistantNeedsOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        Utils.startFloatWindow(context(), true);
        Intent start = started(FloatWindowService.class);
        FloatWindowService service = Robolectric.buildService(FloatWindowService.class, start).create()
                .startCommand(0, 1).get();
        // Without overlay permission the service stops itself and adds no window.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(floatWindows().isEmpty());
    }

    // ---------------------------------------------------------------- 36 background checks

    private static ShadowAlarmManager alarms() {
        return shadowOf(context().getSystemService(AlarmManager.class));
    }

    /** The alarm whose intent has the action, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Alarms are told apart by the action of the intent held in their PendingIntent; the first
        // match wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the service alarm as Android does: AlarmNotificationService starts with its intent. */
    private static void fire(String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
        // The alarm must hold a service PendingIntent, since firing it here means building
        // AlarmNotificationService with its intent, as happens when the alarm goes off.
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        Robolectric.buildService(AlarmNotificationService.class, shadowOf(alarm.operation).getSavedIntent())
                .create().startCommand(0, 1);
    }

    private static Notification notification(String title) {
        // Notifications are matched by EXTRA_TITLE; String.valueOf turns a missing title into
        // "null" rather than throwing.
        for (Notification n : shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    /**
     * The home screen arms the periodic checks; the daily check tells of a new client and of app
     * updates, each in a notification that leads on, and arms itself again a day on.
     */
    @Test
    public void updateCheckAlarmNotifies() {
        // The installed game is the app the daily check reports as updatable.
        install("cn.example.matchpark", "消消乐园", true);
        Utils.startAlarm(context());
        // Taken before the check runs, so a re-armed alarm must trigger at least a day after this.
        long now = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm check = alarm(AlarmNotificationService.ALARM_ACTION_CHECK_UPDATE);
        // The daily check repeats every day and the download alarm every half day.
        assertEquals(AlarmManager.INTERVAL_DAY, check.interval);
        assertEquals(AlarmManager.INTERVAL_HALF_DAY,
                alarm(AlarmNotificationService.ALARM_ACTION_DOWNLOAD_UPDATE).interval);
        assertNotNull(alarm(AlarmNotificationService.ALARM_ACTION_ENABLED_FLOAT_CACHE));
        assertNotNull(alarm(AlarmManageUtils.ACTION_PUSH_ALARM));

        // The server reports a newer store version for this test; finally puts the old one back,
        // since the server is shared by other tests.
        MarketServer.shared().storeVersion(2, "1.1");
        try {
            // Clearing the alarms means the check alarm found later can only be the one the check
            // arms again.
            alarms().getScheduledAlarms().clear();
            fire(AlarmNotificationService.ALARM_ACTION_CHECK_UPDATE);
            assertTrue(waitUntil(() -> notification("星河商店有新版本") != null
                    && notification("您有1个应用可以升级") != null));
        } finally {
            MarketServer.shared().storeVersion(1, "1.0");
        }
        // The new-version notification carries the OTA broadcast action, which
        // pushReceiverRoutesNotifications routes to HomeActivity.
        assertEquals("com.galnovio.gfan.ota.update", shadowOf(notification("星河商店有新版本").contentIntent)
                .getSavedIntent().getAction());
        Notification updates = notification("您有1个应用可以升级");
        assertEquals("消消乐园", updates.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(updates.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2917, open.getIntExtra(FloatWindowRecommandView.FLOAT_NAVIGATION, -1));
        assertTrue(alarm(AlarmNotificationService.ALARM_ACTION_CHECK_UPDATE).triggerAtTime
                >= now + AlarmManager.INTERVAL_DAY);
    }

    /** The download_type of the package's download row, or null without one. */
    private static Integer downloadType(String packageName) {
        // Selects the download_type of rows for the package; only the first row is read, and no
        // row gives null.
        try (Cursor c = context().getContentResolver().query(DownloadManager.Impl.CONTENT_URI,
                new String[] { DownloadManager.Impl.COLUMN_DOWNLOAD_TYPE },
                DownloadManager.Impl.COLUMN_PACKAGE_NAME + " = ?", new String[] { packageName }, null)) {
            return c.moveToFirst() ? c.getInt(0) : null;
        }
    }

    /**
     * The half-day alarm downloads the updates the daily check found, silently, on Wi-Fi when
     * zero-traffic updates are on; with that setting off it downloads nothing.
     */
    @Test
    public void updateDownloadAlarm() {
        install("cn.example.swordshadow", "剑影江湖", true);
        // Wi-Fi is on, so only the zero-traffic setting decides whether anything downloads.
        network(ConnectivityManager.TYPE_WIFI);
        Utils.startAlarm(context());
        Session session = Session.get(context());
        fire(AlarmNotificationService.ALARM_ACTION_CHECK_UPDATE);
        // The daily check fills the session's update list, which the download alarm later reads.
        assertTrue(waitUntil(() -> session.getUpdateList().containsKey("cn.example.swordshadow")));

        session.setZeroUpdate(false);
        fire(AlarmNotificationService.ALARM_ACTION_DOWNLOAD_UPDATE);
        // With the setting off the test waits 3 s and then finds no download row.
        settle(Duration.ofSeconds(3));
        assertNull(downloadType("cn.example.swordshadow"));

        session.setZeroUpdate(true);
        fire(AlarmNotificationService.ALARM_ACTION_DOWNLOAD_UPDATE);
        assertTrue(waitUntil(() -> downloadType("cn.example.swordshadow") != null));
        // The row the alarm made is marked as an automatic update.
        assertEquals(DownloadManager.Impl.DOWNLOAD_TYPE_AUTO_UPDATE, (int) downloadType("cn.example.swordshadow"));
    }

    /**
     * The come-back reminder alarm posts a notification that leads to the app; the daily float
     * cache alarm clears the assistant's cached recommendations.
     */
    @Test
    public void reminderAndFloatCacheAlarms() {
        Session session = Session.get(context());
        session.setFloatWindowCache(true);
        Utils.startAlarm(context());
        fire(AlarmNotificationService.ALARM_ACTION_ENABLED_FLOAT_CACHE);
        // Firing the float cache alarm sets the cache flag back to false.
        assertFalse(session.isFloatWindowCache());

        AlarmManageUtils.notifyCallbackService(context(), AlarmManageUtils.PushRules.NOLOGIN_NEW_USER_3_DAY,
                2 * AlarmManager.INTERVAL_DAY);
        ShadowAlarmManager.ScheduledAlarm reminder = alarm(AlarmNotificationService.ALARM_ACTION_ENABLED_APP);
        long inADay = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
        // The reminder lands about a day from now, checked to within 60 seconds either way.
        assertTrue(Math.abs(reminder.triggerAtTime - inADay) < 60_000);
        fire(AlarmNotificationService.ALARM_ACTION_ENABLED_APP);
        Notification remind = notification("星河商店");
        assertEquals("好久没来星河商店看看了", remind.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The reminder's content intent carries the enable action, which the routing test sends to
        // HomeActivity.
        assertEquals("com.galnovio.gfan.enable", shadowOf(remind.contentIntent).getSavedIntent().getAction());
    }

    // ---------------------------------------------------------------- 37 notification routing

    /** Each notification's broadcast opens the screen it names; the campaign one clears its notification. */
    @Test
    public void pushReceiverRoutesNotifications() {
        // Each row gives the broadcast action, the activity it must start, the extra's key and the
        // int value expected under that key.
        Object[][] routes = {
                { "com.galnovio.gfan.update.intent", AppManagerActivity.class, "manager.key", 2 },
                { "com.galnovio.gfan.download.intent", AppManagerActivity.class, "manager.key", 0 },
                { "com.galnovio.gfan.enable", HomeActivity.class, FloatWindowRecommandView.FLOAT_NAVIGATION, 2916 },
                { "com.galnovio.gfan.ota.update", HomeActivity.class, FloatWindowRecommandView.FLOAT_NAVIGATION, 2918 } };
        for (Object[] route : routes) {
            context().sendBroadcast(new Intent((String) route[0]));
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals((String) route[0], ((Class<?>) route[1]).getName(), next.getComponent().getClassName());
            // route[3] is a boxed Integer and getIntExtra's int is boxed for the comparison, so
            // equal values match; -1 shows a missing extra.
            assertEquals((String) route[0], route[3], next.getIntExtra((String) route[2], -1));
        }

        NotificationManager nm = context().getSystemService(NotificationManager.class);
        // Posts notification 35 so that the campaign broadcast has something to cancel.
        nm.notify(35, new Notification());
        context().sendBroadcast(new Intent("com.galnovio.campaign.receiver"));
        idle();
        // Without a DownloadInfo extra the broadcast leaves the notification.
        assertNotNull(shadowOf(nm).getNotification(35));
        DownloadInfo download = new DownloadInfo();
        download.id = 7;
        context().sendBroadcast(new Intent("com.galnovio.campaign.receiver")
                .putExtra("com.galnovio.gfan.DownloadInfo", download));
        idle();
        // With a DownloadInfo attached the broadcast cancels notification 35.
        assertNull(shadowOf(nm).getNotification(35));
    }

    /**
     * The push alarm arms itself again, arms the come-back reminder and starts the assistant,
     * whose small window shows once its service runs.
     */
    @Test
    public void pushAlarmRearmsAndStartsAssistant() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        AlarmManageUtils.notifyPushService(context(), true);
        ShadowAlarmManager.ScheduledAlarm push = alarm(AlarmManageUtils.ACTION_PUSH_ALARM);
        // The alarms are cleared before firing, so everything found afterwards was armed by the
        // push alarm's own handling.
        alarms().getScheduledAlarms().clear();
        // Sending the PendingIntent directly stands in for the alarm going off.
        push.operation.send();
        idle();
        long inHalfADay = System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY;
        // The push alarm is armed again about half a day ahead, checked to within 60 seconds.
        assertTrue(Math.abs(alarm(AlarmManageUtils.ACTION_PUSH_ALARM).triggerAtTime - inHalfADay) < 60_000);
        assertNotNull(alarm(AlarmNotificationService.ALARM_ACTION_ENABLED_APP));

        Intent assistant = started(FloatWindowService.class);
        Robolectric.buildService(FloatWindowService.class, assistant).create().startCommand(0, 1);
        // The assistant's window appears once its recorded start is run.
        assertNotNull(floatWindow(FloatWindowSmallView.class));
    }

    // ---------------------------------------------------------------- 38 package bookkeeping

    /** A finished download of the package, its APK at the path DownloadService writes. */
    private static File finishedDownload(String packageName) throws IOException {
        DownloadManager downloads = Session.get(context()).getDownloadManager();
        // The URL is never fetched; the row exists only to carry the package name.
        long id = downloads.enqueue(context(), new DownloadManager.Request(Uri.parse("http://x/a.apk"))
                .setPackageName(packageName), null);
        File apk = new File(Constants.DOWNLOAD_PATH, packageName + ".apk");
        apk.getParentFile().mkdirs();
        // The APK is written at DOWNLOAD_PATH/<package>.apk, where DownloadService puts downloads.
        Files.write(apk.toPath(), data(packageName));
        ContentValues done = new ContentValues();
        done.put(DownloadManager.Impl.COLUMN_STATUS, DownloadManager.Impl.STATUS_SUCCESS);
        done.put(DownloadManager.Impl._DATA, apk.getPath());
        // The row is marked successful and pointed at the file, so the app treats it as a finished
        // download.
        context().getContentResolver().update(ContentUris.withAppendedId(DownloadManager.Impl.CONTENT_URI, id),
                done, null, null);
        return apk;
    }

    /**
     * An installed game goes into the installed set and the white list, its download is marked
     * installed and its APK deleted (setting "delete after installation"); removed, it leaves both
     * and its leftover-file check starts. With games not going to the white list, it stays out.
     */
    @Test
    public void packageAddedAndRemoved() throws Exception {
        Session session = Session.get(context());
        // Delete after installation is on, so the install must remove the downloaded APK.
        session.setAutoDelete(true);
        File apk = finishedDownload("cn.example.xinghegame");
        install("cn.example.xinghegame", "星河游戏", true);
        assertTrue(session.getInstalledApps().contains("cn.example.xinghegame"));
        assertEquals("cn.example.xinghegame", session.getWhiteList());
        // The download's APK is gone, and the query below shows its row marked installed.
        assertFalse(apk.exists());
        try (Cursor c = context().getContentResolver().query(DownloadManager.Impl.CONTENT_URI,
                new String[] { DownloadManager.Impl.COLUMN_STATUS }, DownloadManager.Impl.COLUMN_PACKAGE_NAME
                        + " = ?", new String[] { "cn.example.xinghegame" }, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(DownloadManager.Impl.STATUS_INSTALLED, c.getInt(0));
        }

        session.setAutoDelete(false);
        session.setGameAutoIntoWhiteList(false);
        File kept = finishedDownload("cn.example.othergame");
        install("cn.example.othergame", "另一个游戏", true);
        // With games kept off the white list the second game is not added; the list still holds
        // only the first.
        assertEquals("cn.example.xinghegame", session.getWhiteList());
        // Delete after installation is now off, so this APK stays.
        assertTrue(kept.exists());

        // The package is removed from the package manager before the broadcast, as on a real
        // uninstall.
        shadowOf(context().getPackageManager()).deletePackage("cn.example.xinghegame");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "cn.example.xinghegame");
        assertFalse(session.getInstalledApps().contains("cn.example.xinghegame"));
        assertEquals("", session.getWhiteList());
        Intent check = started(AppStatusService.class);
        // The removal starts AppStatusService with the package name as its packageName extra.
        assertEquals("cn.example.xinghegame", check.getStringExtra("packageName"));
    }

    /**
     * An app the MarketFile data knows leaves a folder behind: removing it offers to delete the
     * folder, with its size. The service lives on: a cancelled offer leaves its folder, and the
     * next app's offer counts and deletes that app's folder alone. An app it does not know gets no
     * offer.
     */
    @Test
    public void leftoverFilesCleanup() throws Exception {
        File notes = new File(Constants.EXTERNAL_ROOT, "ExampleNotes");
        notes.mkdirs();
        // 2048 bytes is shown as 2.00K and the 4096-byte file below as 4.00K: the size is given in
        // units of 1024 bytes with two decimals.
        Files.write(new File(notes, "notes.txt").toPath(), new byte[2048]);
        File game = new File(Constants.EXTERNAL_ROOT, "ExampleGame/cache");
        game.mkdirs();
        Files.write(new File(game, "cache.bin").toPath(), new byte[4096]);
        Session.get(context());
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
        Intent check = started(AppStatusService.class);
        // The controller is kept so that later packages reach this same service instance.
        ServiceController<AppStatusService> service = Robolectric.buildService(AppStatusService.class, check)
                .create().startCommand(0, 1);
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialogS));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog), texts(dialog).contains("示例笔记 应用还有残留的文件，清除残留文件可提升2.00K的空间"));
        ((AlertDialogS) ShadowDialog.getLatestDialog()).mButtonLeft.performClick();

        ShadowDialog.reset();
        // The same service gets a new intent with start id 2, so one instance handles several
        // packages.
        service.withIntent(new Intent(context(), AppStatusService.class).putExtra("packageName", "com.example.game"))
                .startCommand(0, 2);
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialogS));
        View second = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(second), texts(second).contains("示例游戏 应用还有残留的文件，清除残留文件可提升4.00K的空间"));
        ((AlertDialogS) ShadowDialog.getLatestDialog()).mButtonRight.performClick();
        assertTrue(waitUntil(() -> "成功清除4.00K残留文件".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(game.exists());
        assertTrue(notes.exists());

        ShadowDialog.reset();
        service.withIntent(new Intent(context(), AppStatusService.class).putExtra("packageName", "cn.example.unknown"))
                .startCommand(0, 3);
        // One second passes; an unknown package must show no dialog.
        settle(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---------------------------------------------------------------- 39 mobile data

    private static int[] statusAndControl(long id) {
        // Reads the status and control columns of the row with this id; the row must exist.
        try (Cursor c = context().getContentResolver().query(ContentUris.withAppendedId(
                DownloadManager.Impl.CONTENT_URI, id), new String[] { DownloadManager.Impl.COLUMN_STATUS,
                        DownloadManager.Impl.COLUMN_CONTROL }, null, null, null)) {
            assertTrue(c.moveToFirst());
            return new int[] { c.getInt(0), c.getInt(1) };
        }
    }

    /** Switching to mobile data pauses the downloads in progress, not the finished ones; Wi-Fi pauses none. */
    @Test
    public void mobileDataPausesDownloads() throws Exception {
        Session session = Session.get(context());
        long running = session.getDownloadManager().enqueue(context(), new DownloadManager.Request(
                Uri.parse("http://x/b.apk")).setPackageName("cn.example.onmobile").setTitle("流量下载"), null);
        finishedDownload("cn.example.finished");
        // The session's downloading list is filled asynchronously and holds finished rows too, so
        // both packages are waited for.
        assertTrue(waitUntil(() -> session.getDownloadingList() != null
                && session.getDownloadingList().containsKey("cn.example.onmobile")
                && session.getDownloadingList().containsKey("cn.example.finished")));
        long finished = session.getDownloadingList().get("cn.example.finished").id;

        network(ConnectivityManager.TYPE_WIFI);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // On Wi-Fi the waiting download keeps its pending status and run control.
        assertArrayEquals(new int[] { DownloadManager.Impl.STATUS_PENDING, DownloadManager.Impl.CONTROL_RUN },
                statusAndControl(running));

        network(ConnectivityManager.TYPE_MOBILE);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // On mobile data the download in progress is paused by the app, both in status and
        // control.
        assertArrayEquals(new int[] { DownloadManager.Impl.STATUS_PAUSED_BY_APP, DownloadManager.Impl.CONTROL_PAUSED },
                statusAndControl(running));
        // The finished download keeps its success status and run control.
        assertArrayEquals(new int[] { DownloadManager.Impl.STATUS_SUCCESS, DownloadManager.Impl.CONTROL_RUN },
                statusAndControl(finished));
    }

    // ---------------------------------------------------------------- 40 batch download

    /**
     * A bound client registers and sends a list of products: the paid one is refused, the free one
     * goes to the downloads, an unknown one fails; each answer names its product.
     */
    @Test
    public void batchDownloadForBoundClient() throws Exception {
        BatchDownloadService service = Robolectric.buildService(BatchDownloadService.class).create().get();
        // The binder from onBind is wrapped in a Messenger, as a bound client would wrap it.
        Messenger messenger = new Messenger(service.onBind(new Intent(context(), BatchDownloadService.class)));
        List<String> answers = new ArrayList<>();
        // Replies come to the main looper; each is recorded as its what code, followed by the
        // bundle's result string when one is sent.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(msg.what + (msg.obj == null ? "" : " " + ((Bundle) msg.obj).getString("result")));
            }
        });
        // Message what 0 with replyTo registers the client; the service answers with what 2 and no
        // bundle.
        Message register = Message.obtain(null, 0);
        register.replyTo = client;
        messenger.send(register);
        idle();
        assertEquals(Arrays.asList("2"), answers);

        Bundle batch = new Bundle();
        batch.putStringArrayList("list", new ArrayList<>(Arrays.asList("1010", "1009", "9999")));
        // Message what 1 carries the product ids under the "list" key.
        messenger.send(Message.obtain(null, 1, batch));
        // Four answers are the registration reply and one for each of the three products.
        assertTrue(waitUntil(() -> answers.size() == 4));
        // Each reply's code is followed by the product id it answers, in the order the ids were
        // sent.
        assertEquals(Arrays.asList("2", "8 1010", "4 1009", "16 9999"), answers);
        assertNotNull(downloadType("cn.example.worddaily"));
        // One of the known packages gets a download row and the other gets none.
        assertNull(downloadType("cn.example.inkreader"));
    }
}
