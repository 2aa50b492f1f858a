/*
 * Sets up process-wide state when the application starts. onCreate closes the shared HTTP client's
 * connections and then points the client at a detected proxy or at the default connection. It then
 * configures the global image loader and loads the session with its installed-app list. Once per
 * process it marks leftover running APK downloads as paused by the app, and last it registers this
 * object as the default crash handler. The session must exist before the download cleanup and
 * before startUninstallMonitor, which reads device and version fields from it and passes them,
 * with a user serial from getUserSerial, to NativeMonitor.
 */
package com.galnovio.gfan;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.HttpClientFactory;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.jninative.NativeMonitor;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.HttpHost;

/**
 * Acts as its own crash handler: init hands this object to
 * Thread.setDefaultUncaughtExceptionHandler, so uncaughtException below receives exceptions from
 * any thread that has no handler of its own.
 */
public class GfanApplication extends Application implements Thread.UncaughtExceptionHandler {

    Context mContext;
    Thread.UncaughtExceptionHandler mDefaultHandler;

    private Session mSession;

    /**
     * Stays -1 until startUninstallMonitor stores the pid returned by NativeMonitor.init.
     */
    private int mObserverProcessPid = -1;

    /**
     * False in each new process, so onCreate runs updateDBRunningTask once per process start and
     * then sets both this flag and the session copy to true.
     */
    private boolean mUpdateRunningTask = false;
    
    String TAG = "GfanApplication";

    /**
     * only support after JELLY_BEAN_MR1. <br/>
     * UserHandler only on {@link Build#VERSION_CODES#JELLY_BEAN_MR1} or later.
     *
     * @return the serial number of current user, on failure it's null.
     */
    private String getUserSerial() {
        String userSerial = null;
        // userManager equivalent to Context.getSystemService(Context.USER_SERVICE)
        Object userManager = getSystemService("user");
        if (userManager == null) {

            Utils.E("userManager not exsit !!!");

            return null;
        } else {
            /*
             * this is used to get the current user serial number.
             *
             * Process.myUserHandle() equivalent to new UserHandle(UserHandle.myUserId());
             */
            Object myUserHandle;
            // Both calls go through reflection; if either method is absent on the running
            // platform, NoSuchMethodException is caught like the other reflective failures,
            // logged, and userSerial stays null.
            try {
                // get myUserHandle
                Method m1 = Process.class.getMethod("myUserHandle");
                myUserHandle = m1.invoke(Process.class);

                // getSerialNumberForUser
                Method m2 = userManager.getClass().getMethod(
                        "getSerialNumberForUser", myUserHandle.getClass());
                // getSerialNumberForUser is looked up by the runtime class of the handle and
                // returns a boxed long, which is turned into its decimal text; a serial of 0
                // becomes "0".
                userSerial = String.valueOf(((Long) m2.invoke(userManager, myUserHandle)).longValue());
            } catch (NoSuchMethodException e) {
                Utils.E("", e);
            } catch (IllegalArgumentException e) {
                Utils.E("", e);
            } catch (IllegalAccessException e) {
                Utils.E("", e);
            } catch (InvocationTargetException e) {
                Utils.E("", e);
            }
        }
        return userSerial;
    }
    
    /**
     * The memory cache gets one eighth of the heap limit: with a maxMemory of 64 MB that is 8 MB,
     * or 8388608 bytes. LIFO order serves the newest queued image first, and worker threads run at
     * priority 3 (NORM_PRIORITY 5 minus 2). The global ImageLoader singleton must be initialised
     * this way before it loads images.
     */
    public static void initImageLoader(Context context) {
        long max = Runtime.getRuntime().maxMemory();
        long memery = max / 8;
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .memoryCacheSize((int) memery)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    private void initSession() {

        mSession = Session.get(getApplicationContext());
        mSession.getInstalledApps();

    }

    private void startUninstallMonitor() {

        File mSamplePath = getFilesDir();
        if (!mSamplePath.exists()) {
            mSamplePath.mkdirs();
        }

        String imei = mSession.getIMEI();

        String cid = mSession.getCid();

        String cpid = mSession.getCpid();

        int versionCode = mSession.getVersionCode();

        String versionName = mSession.getVersionName();

        String appName = mSession.getAppName();

        // Below API 17 the monitor gets a null user serial. From 17 on it gets getUserSerial(),
        // which can itself be null when the lookup fails.
        if (Build.VERSION.SDK_INT < 17) {
            // API Level 17 only add the multi-user.
            mObserverProcessPid = NativeMonitor.init(null, cpid, imei, cid, versionCode, versionName,
                    appName);
        } else {
            mObserverProcessPid = NativeMonitor.init(getUserSerial(), cpid,
                    imei, cid, versionCode, versionName, appName);
        }
    }

    /**
     * Collects the ids of download rows that match the status, destination, MIME type and source
     * filter, then sets them all to STATUS_PAUSED_BY_APP in one update. For ids 5, 7 and 9 the
     * array has three slots, and DownloadManager builds the where clause and args for all three. A
     * null cursor or no match returns before any update, and finally closes the cursor on every
     * path.
     */
    private void updateDBRunningTask() {
        // set apk downloads still marked as running (192) to status 193
        ContentResolver resolver = null;
        Cursor cursor = null;
        long[] ids = null;
        try {
            resolver = getContentResolver();

            cursor = resolver.query(DownloadManager.Impl.CONTENT_URI, new String[] { "_id" },
                    "(status=192"
                    + " AND destination = '0'"
                    + " AND mimetype = 'application/vnd.android.package-archive'"
                    + " AND source = '0')", null, null);
            if (null == cursor) {
                return;
            }
            int cursorCount = cursor.getCount();
            if (0 == cursorCount) {
                return;
            }
            ids = new long[cursorCount];
            int index = 0;
            while (cursor.moveToNext()) {
                ids[index] = cursor.getLong(0);
                index++;
            }

            String where = DownloadManager.getWhereClauseForIds(ids);
            String[] whereArgs = DownloadManager.getWhereArgsForIds(ids);

            ContentValues values = new ContentValues();
            values.put("status", Integer.valueOf(DownloadManager.Impl.STATUS_PAUSED_BY_APP));

            resolver.update(DownloadManager.Impl.CONTENT_URI, values, where, whereArgs);
        } finally {
            if (null != cursor) {
              cursor.close();
            }
        }
    }

    /**
     * Saves the current default handler before installing this object. onCreate calls this last,
     * so a crash in an earlier startup step still reaches the handler that was in place before.
     */
    public void init(Context context) {
        this.mContext = context;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // clean up all the connections.
        HttpClientFactory.get().close();
        HttpHost defaultProxy = Utils.detectProxy(getApplicationContext());
        if (defaultProxy != null) {
            HttpClientFactory.get().getHttpClient().useProxyConnection(defaultProxy);
        } else {
            // No proxy detected, use the default connection.
            HttpClientFactory.get().getHttpClient().useDefaultConnection();
        }
        
        new ApiAsyncTask();
        
        initImageLoader(getApplicationContext());
        
        initSession();
        // The session first receives the current flag, which is false in a fresh process, and is
        // set to true again once the download cleanup has run.
        mSession.setUpdateRunningTask(mUpdateRunningTask);
        if (!mUpdateRunningTask) {
            updateDBRunningTask();
            mUpdateRunningTask = true;
            mSession.setUpdateRunningTask(true);
        }
        init(this);
    }

    @Override
    public void onLowMemory() {
        // Requests a garbage collection and empties the image loader's memory cache; its disk
        // cache is left as it is.
        System.gc();
        ImageLoader.getInstance().clearMemoryCache();
        super.onLowMemory();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Logs the message under TAG, prints the stack trace and kills the current process by its
        // own pid, so an exception on any thread ends the whole app rather than just that thread.
        Log.e(TAG, "error : 很抱歉,程序出现异常,即将退出" + e.getMessage());
        e.printStackTrace();
        Process.killProcess(Process.myPid());
    }

}
