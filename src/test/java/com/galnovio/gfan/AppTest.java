package com.galnovio.gfan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
