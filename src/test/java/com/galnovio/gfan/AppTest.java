package com.galnovio.gfan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.galnovio.gfan.common.util.AppStatusReceiver;
import com.galnovio.gfan.ui.FloatWindowManager;

import marketstub.MarketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the job tests: the app runs under Robolectric against the replacement market server.
 * The app's threads (ApiAsyncTask, downloads) run for real; the main looper runs while they work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() {
        MarketServer.startShared();
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * The requests the app still has queued run out (ApiAsyncTask runs them one after another; a
     * late one would make a new Session from this test's context) while the activities still live;
     * then the activities a test started are destroyed (some of the app's managers are singletons
     * that would outlive them), FloatWindowManager forgets the floating windows and the window
     * manager it keeps in static fields, and Session, a process-wide singleton, starts fresh, as in
     * a new process.
     */
    @After
    public void closeActivitiesAndSession() throws InterruptedException {
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        queued.await(10, TimeUnit.SECONDS);
        idle();
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
        for (String window : new String[] {"mWindowManager", "recommandWindow", "smallWindow",
                "bigWindow", "speedUpWindow"}) {
            ReflectionHelpers.setStaticField(FloatWindowManager.class, window, null);
        }
        Session.get(context()).close();
    }

    /**
     * Work left over from an earlier test (a background thread, a late callback, or a Robolectric
     * test outside this base) can make a Session for that test's application, and this test's
     * GfanApplication then started with it. Such a Session gives way to one of this application.
     */
    @Before
    public void ownSession() {
        idle();
        Session session = Session.get(context());
        Context made = ReflectionHelpers.getField(session, "mContext");
        if (made.getApplicationContext() != context()) {
            session.close();
            ReflectionHelpers.setField(context(), "mSession", Session.get(context()));
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(context(), type));
    }

    /** Runs what the main looper has now, without moving its clock. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's threads work, moving its clock on a step at a time. */
    public static void settle(Duration time) {
        for (long step = 0; step < time.toMillis(); step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause();
        }
        idle();
    }

    /** Runs the main looper until the condition holds; false when it still doesn't after ten seconds. */
    protected static boolean waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            pause();
        }
        return false;
    }

    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The phone's network: connected, of this type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE). */
    protected static void network(int type) {
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    protected static void noNetwork() {
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * The memory the host reports; the menu's speed-up gauge counts up to the free memory (on the
     * 0 Robolectric reports by default it never ends).
     */
    protected static void memory() {
        memory(512);
    }

    /** The memory the host reports, with this many megabytes free. */
    protected static void memory(long freeMegabytes) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = freeMegabytes << 20;
        memory.totalMem = 2048L << 20;
        shadowOf(context().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    /** An app installed on the phone, with a launcher activity. */
    protected static PackageInfo installApp(String pkg, int versionCode, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = versionCode + ".0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        shadowOf(context().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(main, filter);
        return info;
    }

    /**
     * The system's package broadcast. Robolectric files manifest receivers without their data
     * scheme, so the one to AppStatusReceiver names it; the screens' own receivers get it as sent.
     */
    protected static void packageBroadcast(String action, String pkg) {
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        context().sendBroadcast(new Intent(intent).setClass(context(), AppStatusReceiver.class));
        context().sendBroadcast(intent);
        idle();
    }

    protected static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The text of the screen's title bar. */
    protected static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /** The shown view under this one whose text is this, or null. */
    protected static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts that the shown views under this one show, one a line. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collectTexts(view, texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
