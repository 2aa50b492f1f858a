/*
 * Android service that accepts start intents naming an APK or ZIP path and installs them, either
 * by handing an APK to the system installer or by queueing the work for one background thread. The
 * queue is drained by install(), which root-installs APKs and extracts ZIPs into external storage
 * while broadcasting progress to UnZipActivity, then installs any APK entry it found. Paths and
 * package names being processed are kept in sets shared through Session, so repeated requests can
 * be refused. A registered receiver can clear isRun to cancel an extraction. A main-thread Handler
 * turns worker events into progress, error-dismiss and root-install notifications.
 */
package com.galnovio.gfan.common.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.UnZipActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * @Description: 安装服务
 */
public class InstallService extends Service {

    private static final String TAG = InstallService.class.getSimpleName();
    /**
     * Message codes handled by mHandler; workers send these instead of touching the UI or Session
     * directly.
     */
    private static final int SHOW_VIEW = 1;
    private static final int SHOW_PG = 2;
    private static final int SHOW_DISMISS_ERROE = 3;
    private static final int UI_NOTIFA = 4;
    public static final String UNZIP_SERVICE_ACTION = "unzip_service_action";
    /**
     * Value of the UNZIP_SERVICE_ACTION extra that cancels a running extraction when received on
     * the receiver's action.
     */
    public static final int UNZIP_SERVICE_ACTION_OFF = 2000;
    /**
     * Return codes of unZipFile; install() switches on them to decide how to continue the queue.
     */
    public static final int UNZIP_OFF = 1;
    public static final int UNZIP_ERROR = 2;
    public static final int UNZIP_NORMAL = 3;
    public static final String PATH = "zip_path";
    public static final String IS_ROOT_AUTO_INSTALL = "is_root_auto_install";
    public static final String PACKAGE_NAME = "package_name";
    private boolean is_root_auto_install;
    /**
     * Cancellation flag, reset to true before each ZIP and polled by unZipFile between entries and
     * between buffer writes.
     */
    private boolean isRun = true;
    private String filePath;
    private String packageName;

    private Session mSession;
    private Handler mHandler;
    /**
     * Both sets come from Session in onCreate, so other components see the same in-progress paths
     * and package names.
     */
    private HashSet<String> ingInstalls;
    private HashSet<String> ingInstallPackageNames;

    /**
     * Queue of pending work: new items go to the front and nextInstall takes from the back, so
     * requests run first-in first-out.
     */
    private LinkedList<InstallInfo> installs = new LinkedList<InstallInfo>();
    private InstallThread mInstallThread;
    private UnZipActivity.UnZipReceiver mUnZipReceiver;
    /**
     * Size of the ZIP file and extracted byte count, written by the worker and read by setPG on
     * the main thread.
     */
    private float max = 0;
    private float progress = 0;

    public InstallService() {
        super();
    }

    private class InstallInfo {

        private String path;
        private String packageName;
        private boolean isAutoInstall;

        private InstallInfo(String path, String packageName,
                boolean isAutoInstall) {
            this.path = path;
            this.packageName = packageName;
            this.isAutoInstall = isAutoInstall;
        }

        public String getPackageName() {
            // Null fields read back as empty strings so callers can call endsWith and isEmpty
            // without null checks.
            return packageName == null ? "" : packageName;
        }

        public String getPath() {
            return path == null ? "" : path;
        }

        public boolean isAutoInstall() {
            return isAutoInstall;
        }

        public void setAutoInstall(boolean isAutoInstall) {
            this.isAutoInstall = isAutoInstall;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setPath(String path) {
            this.path = path;
        }

    }

    private class InstallThread extends Thread {

        @Override
        public void run() {
            // Skips the work when this thread is no longer the one registered in mInstallThread.
            if (mInstallThread != this) {
                return;
            }
            install();
        }
    }

    private class MyUnZiReceiverListener implements UnZipActivity.UnZipReceiverListener {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent
                    .getIntExtra(UNZIP_SERVICE_ACTION, 0) == UNZIP_SERVICE_ACTION_OFF) {
                isRun = false;
            }
        }
    }

    /**
     * Synchronized together with nextInstall, so checking and clearing mInstallThread cannot race
     * with queueing a new item.
     */
    private synchronized void addInstall(String installApkPath, String packageName,
            boolean isAutoInstall) {
        installs.addFirst(new InstallInfo(installApkPath, packageName,
                isAutoInstall));
        ingInstalls.add(installApkPath);
        runInstall();
    }

    private boolean inMyApp() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Compares the top activity of the most recent running task with this app's package name.
        ActivityManager.RunningTaskInfo task = am.getRunningTasks(1).get(0);
        return task.topActivity.getPackageName().equals(
                Session.get(this).getPackageName());

    }

    /**
     * Takes one item and, once it finishes, calls itself again, so one call drains the whole
     * queue. For a ZIP the next call happens inside endBack on success, or in the UNZIP_OFF and
     * UNZIP_ERROR cases.
     */
    private void install() {
        InstallInfo info = nextInstall();
        {
            if (info != null) {
                final String path = info.getPath();
                final boolean isAutoInstall = info.isAutoInstall();
                final String packageName = info.getPackageName();
                if (path.endsWith(".apk")) {
                    rootInstall(path, packageName);
                    ingInstalls.remove(path);
                    install();
                } else if (path.endsWith(".zip")) {
                    isRun = true;
                    max = 0;
                    progress = 0;
                    Intent intent = new Intent(this,
                            UnZipActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The title is the file name without folder or extension, for example
                    // "/sdcard/x/game.zip" gives "game".
                    intent.putExtra(
                            "unzip_title",
                            path.substring(path.lastIndexOf("/") + 1,
                                    path.lastIndexOf(".")));
                    startActivity(intent);
                    switch (unZipFile(new File(path),
                            Environment.getExternalStorageDirectory() + "/",
                            new InstallCallBack() {

                                @Override
                                public void callBack(float max, float progress) {
                                    Utils.E(TAG + "  max:" + max + "  progress:" + (progress/1024));
                                    mHandler.sendEmptyMessage(SHOW_PG);
                                }

                                @Override
                                public void endBack(String apkPath) {
                                    Intent intent = new Intent();
                                    intent.putExtra("unzip_action", UnZipActivity.UNZIP_ACTION_DISMISS_ERROR);
                                    intent.setAction("unzip_rv_action");
                                    InstallService.this.sendBroadcast(intent);
                                    if (apkPath == null) {
                                        // A zip without an APK entry has nothing to install.
                                    } else if (isAutoInstall) {
                                        rootInstall(apkPath, packageName);
                                    } else {
                                        installApk(new File(apkPath));
                                    }
                                    ingInstalls.remove(path);
                                    install();
                                }
                            })) {
                        // Nothing to do here, because endBack has already installed the APK and
                        // moved on to the next queue item.
                        case UNZIP_NORMAL:

                            break;
                        case UNZIP_OFF:
                            ingInstalls.remove(path);
                            install();
                            break;
                        case UNZIP_ERROR:
                            Message msg = new Message();
                            msg.what = SHOW_DISMISS_ERROE;
                            // The error broadcast is delayed by a second, then the queue moves on
                            // at once.
                            mHandler.sendMessageDelayed(msg, 1000);
                            ingInstalls.remove(path);
                            install();
                            break;
                    }

                }
            }
        }
    }

    /**
     * When the queue is empty it clears mInstallThread under the same lock as addInstall, so the
     * next request starts a fresh thread.
     */
    private synchronized InstallInfo nextInstall() {
        if (installs.size() > 0) {
            return installs.removeLast();
        }
        mInstallThread = null;
        return null;
    }

    private boolean rootInstall(String installApkPath, String packageName) {
        boolean result = false;
        if (TextUtils.isEmpty(packageName)) {
            // Without a supplied package name, the name is read from the APK file itself.
            packageName = Utils.getPackageName(this, installApkPath);
        }
        // The package is marked as installing and the UI is notified before the blocking root
        // install, then unmarked and notified again afterwards.
        ingInstallPackageNames.add(packageName);
        mHandler.sendEmptyMessage(UI_NOTIFA);
        if (Utils.rootInstall(this, installApkPath, packageName)) {
            result = true;
        } else {
            result = false;
        }
        ingInstallPackageNames.remove(packageName);
        if (!result) {
            Utils.E("rootInstall: " + " result:" + result);
            // On failure the failed package name travels in msg.obj; the handler passes it to
            // notifyRootInstalled, while plain notifications pass an empty string.
            Message msg = new Message();
            msg.what = UI_NOTIFA;
            msg.obj = packageName;
            mHandler.sendMessage(msg);
        }
        mHandler.sendEmptyMessage(UI_NOTIFA);
        return result;
    }

    /**
     * Called only from the synchronized addInstall, so at most one InstallThread is started while
     * the queue is being drained.
     */
    private void runInstall() {
        if (mInstallThread == null) {
            mInstallThread = new InstallThread();
            mInstallThread.start();
        }
    }

    private void setPG() {
        // max is the compressed file size while progress counts extracted bytes, so the ratio can
        // exceed 1. For example 3 MB written against a 2 MB archive gives 1.5, capped to 1 and
        // shown as "100%".
        float progress = this.progress / max;
        float result = progress > 1 ? 1 : progress;
        String pg = (int) (result * 100) + "%";
        Intent intent = new Intent();
        intent.putExtra("unzip_action", UnZipActivity.UNZIP_ACTION_PG);
        intent.putExtra("unzip_activity_action_pg", pg);
        intent.setAction("unzip_rv_action");
        InstallService.this.sendBroadcast(intent);

    }

    /**
     * 返回文件大小
     */
    public long getFileSizes(File f) {
        // Returns the number of bytes available() reports for a fresh stream, or 0 when the file
        // is missing or cannot be opened.
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                size = fis.available();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                Utils.closeStreamSilently(fis);
            }
        }
        return size;
    }

    /**
     * callBack reports progress during extraction. endBack runs once after a successful extraction
     * and gets the APK path, or null if there is none.
     */
    public interface InstallCallBack {

        public void callBack(float max, float progress);

        public void endBack(String apkPath);

    }

    public int unZipFile(File zipFile, String descDir,
            InstallCallBack mInstallCallBack) {
        // Starts as UNZIP_OFF and becomes UNZIP_NORMAL only after every entry is written, so an
        // early return reports a cancel.
        int result = UNZIP_OFF;
        InputStream is = null;
        OutputStream os = null;
        String apkPath = null;
        ZipFile zip = null;
        try {
            File pathFile = new File(descDir);
            Utils.E(TAG + " descDir:" + descDir);
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            zip = new ZipFile(zipFile);
            max = getFileSizes(zipFile);
            Utils.E(TAG+"unZipFile max: "+max);
            if (mInstallCallBack != null) {
                mInstallCallBack.callBack(max,
                        progress);
            }
            for (Enumeration<?> entries = zip.entries(); entries
                    .hasMoreElements();) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();
                // Streams from the previous entry are closed before the next one is opened; the
                // finally block closes the last pair.
                if (is != null)
                    is.close();
                if (os != null) {
                    os.close();
                    os = null;
                }
                is = zip.getInputStream(entry);
                // The regex "\\*" matches a literal asterisk, so any '*' in an entry name becomes
                // a path separator.
                String outPath = (descDir + zipEntryName).replaceAll("\\*", "/");
                Utils.E(TAG+" unZipFile:  "+"outPath"+outPath);
                // Entries whose canonical path would leave descDir, for example names containing
                // "../", abort the whole extraction as UNZIP_ERROR.
                if (!isInsideDir(pathFile, new File(outPath))) {
                    throw new IOException("Entry is outside of the target dir: " + zipEntryName);
                }
                // 判断 路径是否存在
                File file = new File(outPath.substring(0,
                        outPath.lastIndexOf('/')));
                Utils.E(TAG + " unZipFile: " + "file path :" + file.getPath());
                if (!isRun) {
                    return UNZIP_OFF;
                }
                if (mInstallCallBack != null) {
                    mInstallCallBack.callBack(max,
                            progress);
                }
                if (mInstallCallBack != null) {
                    // Parent folders are created only when a callback is given. With a callback,
                    // an entry "a/b/" gives the folder ".../a/b", which then tests as a directory
                    // and is skipped.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                }
                // 判断文件全路径是否为文件夹

                if (new File(outPath).isDirectory()) {
                    Utils.E(TAG + " unZipFile: " + "isDirectory:" + outPath);
                    continue;
                } else {
                    // APK entries are written under gfan/market on external storage instead of
                    // descDir, and that path is what endBack receives. If several APKs exist, the
                    // last one wins.
                    if (outPath.endsWith(".apk")) {
                        apkPath = Environment.getExternalStorageDirectory() + "/gfan/market/"
                                + zipEntryName;
                        if (!isInsideDir(new File(Environment.getExternalStorageDirectory()
                                + "/gfan/market/"), new File(apkPath))) {
                            throw new IOException("Entry is outside of the target dir: " + zipEntryName);
                        }
                        outPath = apkPath;
                        new File(apkPath).getParentFile().mkdirs();
                        Utils.E(TAG + " unZipFile: " + "apk:" + apkPath);
                    }
                    // 写出文件
                    os = new FileOutputStream(new File(outPath));
                }
                int len = 0;
                byte[] buffer = new byte[1024 * 1024];
                // Cancellation is checked before each chunk of up to 1 MB; returning from inside
                // the try still runs the finally that closes the streams and the ZipFile.
                while ((len = is.read(buffer)) > 0) {
                    if (!isRun) {
                        return UNZIP_OFF;
                    }

                    os.write(buffer, 0, len);
                    progress += len;
                    if (mInstallCallBack != null) {
                        mInstallCallBack.callBack(max,
                                progress);
                    }

                }
            }
            result = UNZIP_NORMAL;
        } catch (IOException err) {
            result = UNZIP_ERROR;
            Utils.E(TAG + " unZipFile: " + " IOException", err);
        } finally {
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException err) {
                result = UNZIP_ERROR;
                Utils.E(TAG + " unZipFile: " + " IOException", err);
            }
            try {
                if (zip != null)
                    zip.close();
            } catch (IOException err) {
                Utils.E(TAG + " unZipFile: " + " IOException", err);
            }
        }
        if (result == UNZIP_NORMAL) {
            if (mInstallCallBack != null) {
                mInstallCallBack.endBack(apkPath);
            }
        }
        return result;
    }

    /**
     * The separator is appended to the base before comparing, so "/sdcard/foo" does not accept
     * "/sdcard/foobar" as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Opens the system package installer for an existing .apk file. A missing file shows a toast,
     * and having no activity to handle the intent is ignored.
     */
    public void installApk(File file) {
        Utils.E(TAG + "installApk " + " file path:" + file.getPath());
        if (file.exists()) {
            if (file.getName().endsWith(".apk")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        } else {
            Toast.makeText(
                    getApplicationContext(),
                    getApplicationContext().getString(
                            R.string.install_fail_file_not_exist),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the main thread in onCreate, so messages sent by the install thread are
        // handled on the main thread.
        mHandler = new Handler() {

            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    case SHOW_PG :
                        Utils.E(TAG+" SHOW_PG:"+msg.obj);
                        setPG();
                        break;
                    case SHOW_DISMISS_ERROE :
                        Utils.E(TAG+" SHOW_DISMISS_ERROE");
                        Intent intent = new Intent();
                        intent.putExtra("unzip_action", UnZipActivity.UNZIP_ACTION_DISMISS_ERROR);
                        intent.setAction("unzip_rv_action");
                        InstallService.this.sendBroadcast(intent);
                        break;
                    case UI_NOTIFA :
                        if (mSession != null) {
                            if (TextUtils.isEmpty((String) msg.obj)) {
                                mSession.notifyRootInstalled("");
                            } else {
                                mSession.notifyRootInstalled((String) msg.obj);
                            }
                            Utils.E("rootInstall: " + " msg.obj:" + msg.obj);
                        }
                        break;
                }
            }

        };
        mSession = Session.get(this);
        ingInstalls = mSession.getIngInstalls();
        ingInstallPackageNames = mSession.getIngInstallPackageNames();
        // The receiver must be registered before any ZIP is extracted, or a cancel broadcast would
        // be missed.
        registerReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from onCreate and drops the shared references.
        unregisterReceiver(mUnZipReceiver);
        mInstallThread = null;
        mHandler = null;
        installs = null;
        ingInstallPackageNames = null;
        ingInstalls = null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The package-name set is fetched again from Session on every start.
        ingInstallPackageNames = mSession.getIngInstallPackageNames();
        if (intent != null) {
            is_root_auto_install = intent.getBooleanExtra(IS_ROOT_AUTO_INSTALL,
                    false);
            filePath = intent.getStringExtra(PATH);
            packageName = intent.getStringExtra(PACKAGE_NAME);
            Utils.E(TAG + "  onStart:" + "is_root_auto_install :"
                    + is_root_auto_install + "  filePath:" + filePath + "   packageName"
                    + packageName );
            if (!TextUtils.isEmpty(filePath)) {
                // A path already in progress is refused with a toast, so the same file is never
                // queued twice.
                if (ingInstalls.contains(filePath)) {
                    Toast.makeText(getApplicationContext(), "正在安装，请稍等",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Only APKs without root auto-install skip the queue; ZIPs are always queued,
                    // whatever the flag says.
                    if (!is_root_auto_install && filePath.endsWith(".apk")) {
                        installApk(new File(filePath));
                    } else {
                        addInstall(filePath, packageName, is_root_auto_install);
                    }
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void registerReceiver() {
        if (mUnZipReceiver == null) {
            mUnZipReceiver = new UnZipActivity.UnZipReceiver(
                    new MyUnZiReceiverListener());
        }
        IntentFilter filter = new IntentFilter();
        // This is also the action the service uses for its own progress broadcasts; the listener
        // reacts only to messages carrying UNZIP_SERVICE_ACTION_OFF.
        filter.addAction("unzip_rv_action");
        registerReceiver(mUnZipReceiver, filter);
    }

}
