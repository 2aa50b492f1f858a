/*
 * Turns table rows into HTTP transfers, and keeps the rows, the notifications and the install step
 * in line with them. A table change or a start command posts a scan to the handler thread. The
 * scan compares the rows with mTasks, starts DownloadTask threads and sets stop requests. Each
 * task reads its row and claims it with a conditional update. It then streams into a file,
 * resuming with a Range header, checks the length and MD5, and writes its result through finish or
 * stopped. When a task ends, taskDone removes it on the handler thread and scans again; mTasks is
 * touched only there, while tasks see stops only through their volatile mStop.
 */
package com.galnovio.gfan.common.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.galnovio.gfan.Constants;
import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.download.DownloadManager.Impl;
import com.galnovio.gfan.common.service.InstallService;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Runs the rows of the download table. A scan on its own thread, repeated on every change of the
 * table, starts pending rows (at most MAX_RUNNING at a time, the rest are marked waiting), and
 * stops transfers whose row was paused, canceled or removed. Each transfer runs on a thread of
 * its own and writes status 192, then its progress about once a second, then 200 or an error
 * status. The int extra "clear" == 1 stops everything and the service itself.
 */
public class DownloadService extends Service {

    /**
     * Also the prefix of each task thread's name, as in "DownloadService-12".
     */
    private static final String TAG = "DownloadService";

    /**
     * Counts entries of mTasks, including stopped tasks not yet removed by taskDone. For example,
     * with rows 4, 5 and 6 ready and no task, rows 4 and 5 start and row 6 gets control 2.
     */
    private static final int MAX_RUNNING = 2;

    /**
     * Milliseconds between progress writes. Each write notifies the table and so wakes the
     * observer, which means this also spaces the scans caused by progress.
     */
    private static final long PROGRESS_INTERVAL = 1000;

    private static final int BUFFER_SIZE = 8192;

    /**
     * Milliseconds for the connect and for each single read. A timeout throws IOException, which
     * the catch in download turns into 495 or 195.
     */
    private static final int TIMEOUT = 20000;

    /**
     * Progress and completion notifications share this tag and the id (int) mId, so the completion
     * notification replaces the progress one.
     */
    private static final String NOTIFICATION_TAG = "download";

    private static final String ACTION_DOWNLOAD = "com.galnovio.gfan.download.intent";

    private static final String ACTION_CAMPAIGN = "com.galnovio.campaign.receiver";

    /**
     * Key of the Serializable DownloadInfo in the campaign broadcast.
     */
    private static final String EXTRA_DOWNLOAD_INFO = "com.galnovio.gfan.DownloadInfo";

    /**
     * Values of DownloadTask.mStop. A clear comes from stopAll and leaves a row at 193 only if it
     * is still 192.
     */
    private static final int STOP_NONE = 0;

    private static final int STOP_PAUSE = 1;

    private static final int STOP_CANCEL = 2;

    private static final int STOP_CLEAR = 3;

    private HandlerThread mThread;

    /** Runs the scans; mTasks is only touched on its thread. */
    private Handler mHandler;

    private ContentObserver mObserver;

    /**
     * Row id to its live task. A row with an entry here is never started again by scan until
     * taskDone removes the entry.
     */
    private final HashMap<Long, DownloadTask> mTasks = new HashMap<Long, DownloadTask>();

    /**
     * Written on the main thread and read on the handler thread. stopSelf(int) stops the service
     * only if no later start command has arrived, so a start that comes in during a scan keeps the
     * service alive.
     */
    private volatile int mLastStartId;

    private NotificationManager mNotificationManager;

    /**
     * A single instance, so removeCallbacks in scheduleScan can find and drop a scan that is
     * already queued.
     */
    private final Runnable mScan = new Runnable() {
        @Override
        public void run() {
            scan();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // Built on mHandler, so onChange runs on the scan thread.
        mObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                scheduleScan();
            }
        };
        // Registered for descendants too, so a notification on a row URI also triggers a scan.
        getContentResolver().registerContentObserver(Impl.CONTENT_URI, true, mObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        // Posted so the clear runs on the thread that owns mTasks. The plain stopSelf() stops the
        // service whatever later start ids exist.
        if (intent != null && intent.getIntExtra("clear", 0) == 1) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopAll();
                    stopSelf();
                }
            });
        } else {
            scheduleScan();
        }
        // The service is not restarted after being killed. Rows left at 192 are picked up by the
        // next scan, because isStartable treats 192 without a task as startable.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps new scans from being queued. The pending scan is dropped, then
        // stopAll runs on the handler thread before the thread quits.
        getContentResolver().unregisterContentObserver(mObserver);
        mHandler.removeCallbacks(mScan);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                stopAll();
                mThread.quit();
            }
        });
        super.onDestroy();
    }

    /**
     * Collapses bursts: several changes that arrive before the thread gets to them produce one
     * scan.
     */
    private void scheduleScan() {
        mHandler.removeCallbacks(mScan);
        mHandler.post(mScan);
    }

    private void stopAll() {
        for (DownloadTask task : mTasks.values()) {
            task.stop(STOP_CLEAR);
        }
    }

    private void scan() {
        // Sorted by ascending id, so the oldest rows get free slots first.
        Cursor cursor = getContentResolver().query(Impl.CONTENT_URI, new String[] {
                Impl._ID, Impl.COLUMN_STATUS, Impl.COLUMN_CONTROL
        }, null, null, Impl._ID + " ASC");
        if (cursor == null) {
            return;
        }
        HashSet<Long> seen = new HashSet<Long>();
        ArrayList<long[]> ready = new ArrayList<long[]>();
        // Checked once per scan and used for every row in it.
        boolean network = Utils.isNetworkAvailable(this);
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                int status = cursor.getInt(1);
                int control = cursor.getInt(2);
                seen.add(id);
                DownloadTask task = mTasks.get(id);
                if (task != null) {
                    // A cancel is checked before a pause, so a row that is both canceled and
                    // paused still has its file deleted. Rows with a task in any other state are
                    // left running.
                    if (status == Impl.STATUS_CANCELED) {
                        task.stop(STOP_CANCEL);
                    } else if (control == Impl.CONTROL_PAUSED) {
                        task.stop(STOP_PAUSE);
                    }
                } else if (control == Impl.CONTROL_PAUSED) {
                    // Passes network as true so that 190, 192 and 194 to 196 all become 193. The
                    // update is conditioned on control still being paused, so a resume made after
                    // the query is not overwritten.
                    if (isStartable(status, true)) {
                        // Paused before it ran: show it as paused.
                        ContentValues values = new ContentValues();
                        values.put(Impl.COLUMN_STATUS, Impl.STATUS_PAUSED_BY_APP);
                        updateRow(id, values, Impl.COLUMN_CONTROL + " = ?", Impl.CONTROL_PAUSED);
                    }
                } else if (isStartable(status, network)) {
                    ready.add(new long[] {
                            id, control
                    });
                }
            }
        } finally {
            cursor.close();
        }
        // A task whose row was deleted stops as a cancel, which deletes its file.
        for (DownloadTask task : mTasks.values()) {
            if (!seen.contains(task.mId)) {
                task.stop(STOP_CANCEL);
            }
        }
        for (long[] row : ready) {
            long id = row[0];
            // Slots free up only after taskDone removes a finished task, not at the moment a stop
            // is requested.
            if (mTasks.size() < MAX_RUNNING) {
                // The task's claim in download requires control 0, so a waiting row must be
                // switched first. If the row was paused in the meantime, this update matches
                // nothing and the task returns without starting.
                if (row[1] != Impl.CONTROL_RUN) {
                    ContentValues values = new ContentValues();
                    values.put(Impl.COLUMN_CONTROL, Impl.CONTROL_RUN);
                    updateRow(id, values, Impl.COLUMN_CONTROL + " = ?", Impl.CONTROL_WAITING);
                }
                DownloadTask task = new DownloadTask(id);
                mTasks.put(id, task);
                task.start();
            } else if (row[1] != Impl.CONTROL_WAITING) {
                ContentValues values = new ContentValues();
                values.put(Impl.COLUMN_CONTROL, Impl.CONTROL_WAITING);
                updateRow(id, values, Impl.COLUMN_CONTROL + " = ?", Impl.CONTROL_RUN);
            }
        }
        // The service stops only once no task is left, subject to mLastStartId.
        if (mTasks.isEmpty()) {
            stopSelf(mLastStartId);
        }
    }

    /**
     * 190, and 192 without a transfer (its service went away); 194 to 196 only with a network.
     */
    private static boolean isStartable(int status, boolean network) {
        // A 195 row waits until some table change or start command causes a scan that sees a
        // network.
        if (status == Impl.STATUS_PENDING || status == Impl.STATUS_RUNNING) {
            return true;
        }
        return network && (status == Impl.STATUS_WAITING_TO_RETRY
                || status == Impl.STATUS_WAITING_FOR_NETWORK
                || status == Impl.STATUS_QUEUED_FOR_WIFI);
    }

    /**
     * Updates the row if it also matches "column = value" (one extra condition, may be null).
     */
    private int updateRow(long id, ContentValues values, String condition, int conditionValue) {
        // With no condition only the id is matched; writeProgress relies on this.
        if (condition == null) {
            return getContentResolver().update(Impl.CONTENT_URI, values, Impl._ID + " = ?",
                    new String[] {
                        String.valueOf(id)
                    });
        }
        // The condition value is passed as a string; the INTEGER columns compare it as a number.
        return getContentResolver().update(Impl.CONTENT_URI, values,
                Impl._ID + " = ? AND " + condition, new String[] {
                        String.valueOf(id), String.valueOf(conditionValue)
                });
    }

    /**
     * Called from the task's thread, in the finally of run. The removal is posted so mTasks
     * changes stay on the handler thread, and it removes the entry only if the map still holds
     * this very task. The following scan fills the freed slot.
     */
    private void taskDone(final DownloadTask task) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mTasks.get(task.mId) == task) {
                    mTasks.remove(task.mId);
                }
                scan();
            }
        });
    }

    /**
     * One run of one row. The fields are filled from the row in download and read by the
     * notification and finish helpers on the same thread.
     */
    private class DownloadTask extends Thread {

        private final long mId;

        /**
         * Written by the handler thread and read before each read call. A stop therefore takes
         * effect only after the current read returns, which can take up to TIMEOUT when the server
         * stalls.
         */
        private volatile int mStop = STOP_NONE;

        private String mTitle;

        private String mPackageName;

        private int mDownloadType;

        private String mCampaignId;

        private String mCampaignIsWin;

        /**
         * Bytes on storage so far.
         */
        private long mCurrent;

        /**
         * Expected size in bytes; 0 means not known.
         */
        private long mTotal;

        DownloadTask(long id) {
            super(TAG + "-" + id);
            mId = id;
        }

        /**
         * A cancel overrides a pause or a clear asked for before it.
         */
        void stop(int reason) {
            // For example, a pause then a cancel ends as a cancel. A cancel then a pause stays a
            // cancel, and a clear then a pause stays a clear.
            if (mStop == STOP_NONE || reason == STOP_CANCEL) {
                mStop = reason;
            }
        }

        @Override
        public void run() {
            // Any Throwable ends as 491. finish never writes over 490 and installs nothing here,
            // and taskDone always runs.
            try {
                download();
            } catch (Throwable e) {
                Log.e(TAG, "download " + mId, e);
                finish(Impl.STATUS_UNKNOWN_ERROR, null);
            } finally {
                taskDone(this);
            }
        }

        private void download() throws IOException {
            String url;
            String path;
            String md5;
            // Reads the whole row through its id URI. If the row is gone the task ends quietly,
            // and taskDone's scan goes on.
            Cursor cursor = getContentResolver().query(
                    ContentUris.withAppendedId(Impl.CONTENT_URI, mId), null, null, null, null);
            if (cursor == null) {
                return;
            }
            try {
                if (!cursor.moveToFirst()) {
                    return;
                }
                url = cursor.getString(cursor.getColumnIndex(Impl.COLUMN_URI));
                path = cursor.getString(cursor.getColumnIndex(Impl._DATA));
                md5 = cursor.getString(cursor.getColumnIndex(Impl.COLUMN_MD5));
                mTitle = cursor.getString(cursor.getColumnIndex(Impl.COLUMN_TITLE));
                mPackageName = cursor.getString(cursor.getColumnIndex(Impl.COLUMN_PACKAGE_NAME));
                mDownloadType = cursor.getInt(cursor.getColumnIndex(Impl.COLUMN_DOWNLOAD_TYPE));
                mCampaignId = cursor.getString(cursor.getColumnIndex(Impl.COLUMN_CAMPAIGN_ID));
                mCampaignIsWin = cursor.getString(cursor.getColumnIndex(Impl.COLUMN_CAMPAIGN_IS_WIN));
            } finally {
                cursor.close();
            }

            File file;
            // A path already stored in the row means a partial file from an earlier run of this
            // row, which is continued.
            if (!TextUtils.isEmpty(path)) {
                file = new File(path);
            } else {
                file = newFile();
                if (file == null) {
                    finish(Impl.STATUS_DEVICE_NOT_FOUND_ERROR, null);
                    return;
                }
                // A file left by an earlier download of the same app is not continued.
                file.delete();
            }
            // The resume point. For example, 300000 bytes on storage send "Range: bytes=300000-".
            mCurrent = file.exists() ? file.length() : 0;

            ContentValues values = new ContentValues();
            values.put(Impl.COLUMN_STATUS, Impl.STATUS_RUNNING);
            values.put(Impl._DATA, file.getAbsolutePath());
            values.put(Impl.COLUMN_CURRENT_BYTES, mCurrent);
            // Only a row that is still meant to run is started; a pause, cancel or removal in
            // the meantime leaves it to the next scan.
            int started = getContentResolver().update(Impl.CONTENT_URI, values, Impl._ID
                    + " = ? AND " + Impl.COLUMN_CONTROL + " = ? AND " + Impl.COLUMN_STATUS
                    + " >= ? AND " + Impl.COLUMN_STATUS + " < ? AND " + Impl.COLUMN_STATUS
                    + " <> ?", new String[] {
                    String.valueOf(mId), String.valueOf(Impl.CONTROL_RUN),
                    String.valueOf(Impl.STATUS_PENDING), String.valueOf(Impl.STATUS_SUCCESS),
                    String.valueOf(Impl.STATUS_PAUSED_BY_APP)
            });
            // Nothing is written and no notification is shown; the task simply ends.
            if (started == 0) {
                return;
            }
            if (TextUtils.isEmpty(url)) {
                finish(Impl.STATUS_BAD_REQUEST, null);
                return;
            }
            // Shown before connecting. mTotal is still 0 here, so the percentage text is empty.
            showProgress();

            HttpURLConnection conn = null;
            InputStream in = null;
            FileOutputStream out = null;
            try {
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    if (mCurrent > 0) {
                        conn.setRequestProperty("Range", "bytes=" + mCurrent + "-");
                    }
                    int code = conn.getResponseCode();
                    boolean append = false;
                    // A 200 means the server sent the whole file, so append is false and the file
                    // is rewritten from the start. A 206 when no Range was sent falls to the last
                    // branch and becomes 494.
                    if (code == HttpURLConnection.HTTP_PARTIAL && mCurrent > 0) {
                        append = true;
                    } else if (code == HttpURLConnection.HTTP_OK) {
                        mCurrent = 0;
                    } else if (code == 416) {
                        // The part on storage can't be continued; a resume starts over.
                        file.delete();
                        mCurrent = 0;
                        finish(Impl.STATUS_CANNOT_RESUME, null);
                        return;
                    } else {
                        // HTTP error codes are stored as the status itself; for example, 404
                        // becomes status 404, which isStatusError counts. Codes such as 3xx become
                        // 494.
                        finish(code >= 400 && code < 600 ? code : Impl.STATUS_UNHANDLED_HTTP_CODE,
                                null);
                        return;
                    }
                    long length = -1;
                    String header = conn.getHeaderField("Content-Length");
                    if (header != null) {
                        try {
                            length = Long.parseLong(header.trim());
                        } catch (NumberFormatException e) {
                        }
                    }
                    // On a 206, Content-Length counts only the remainder. For example, 300000
                    // bytes on storage and a header of 700000 give mTotal 1000000. Without the
                    // header mTotal stays 0 and the space check is skipped.
                    mTotal = length >= 0 ? mCurrent + length : 0;
                    File dir = file.getParentFile();
                    // Compares only the bytes still to come with the free space of the target
                    // directory.
                    if (dir != null && length > 0 && dir.getUsableSpace() < length) {
                        finish(Impl.STATUS_INSUFFICIENT_SPACE_ERROR, null);
                        return;
                    }
                    // Written before streaming so the lists learn the total at once.
                    writeProgress();
                    in = conn.getInputStream();
                    try {
                        // The FileOutputStream constructor throws FileNotFoundException, an
                        // IOException, when the file can't be opened; this ends as 492.
                        out = new FileOutputStream(file, append);
                    } catch (IOException e) {
                        finish(Impl.STATUS_FILE_ERROR, null);
                        return;
                    }
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long lastWrite = System.currentTimeMillis();
                    int count;
                    // A stop ends the loop without an exception, leaving the rest to stopped
                    // below.
                    while (mStop == STOP_NONE && (count = in.read(buffer)) != -1) {
                        try {
                            out.write(buffer, 0, count);
                        } catch (IOException e) {
                            finish(Impl.STATUS_FILE_ERROR, null);
                            return;
                        }
                        mCurrent += count;
                        long now = System.currentTimeMillis();
                        // Throttles both the row writes and the notification updates.
                        if (now - lastWrite >= PROGRESS_INTERVAL) {
                            lastWrite = now;
                            writeProgress();
                            showProgress();
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "download " + mId + ": " + e);
                    // During a stop the exception is ignored and stopped handles the row.
                    // Otherwise the bytes so far are saved, and the row gets 495 or, with no
                    // network, 195, which a later scan restarts with a network.
                    if (mStop == STOP_NONE) {
                        writeProgress();
                        finish(Utils.isNetworkAvailable(DownloadService.this)
                                ? Impl.STATUS_HTTP_DATA_ERROR : Impl.STATUS_WAITING_FOR_NETWORK, null);
                        return;
                    }
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Runs after the streams are closed, so a canceled file is closed before it is
            // deleted.
            if (mStop != STOP_NONE) {
                stopped(file);
                return;
            }
            // A body shorter or longer than expected ends as 495. The file and the byte count are
            // kept, so a resume continues from the file's length.
            if (mTotal > 0 && mCurrent != mTotal) {
                writeProgress();
                finish(Impl.STATUS_HTTP_DATA_ERROR, null);
                return;
            }
            // Fixes the size when it was not known beforehand.
            mTotal = mCurrent;
            // Compared without regard to case. If md5Of returns null on a read error, that counts
            // as a mismatch. The file is deleted, so a retry starts from zero.
            if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(md5Of(file))) {
                file.delete();
                mCurrent = 0;
                mTotal = 0;
                finish(Impl.STATUS_FILE_MD5_ERROR, null);
                return;
            }
            finish(Impl.STATUS_SUCCESS, file);
        }

        /**
         * A new file under the download path, or under the app's external files directory when
         * that path can't be made. Null when there is no storage.
         */
        private File newFile() {
            // For example, "com.example.app.apk", or "12.apk" when the row has no package name.
            // Every download of one package shares one file name.
            String name = (TextUtils.isEmpty(mPackageName) ? String.valueOf(mId) : mPackageName)
                    + ".apk";
            File file = new File(Constants.DOWNLOAD_PATH, name);
            File dir = file.getParentFile();
            if (dir.isDirectory() || dir.mkdirs()) {
                return file;
            }
            // getExternalFilesDir returns null when external storage is not available.
            dir = getExternalFilesDir(null);
            if (dir == null) {
                return null;
            }
            return new File(dir, name);
        }

        private void writeProgress() {
            ContentValues values = new ContentValues();
            values.put(Impl.COLUMN_CURRENT_BYTES, mCurrent);
            values.put(Impl.COLUMN_TOTAL_BYTES, mTotal);
            // Matched on the id alone, so progress is written even while a pause or cancel is
            // pending.
            updateRow(mId, values, null, 0);
        }

        /**
         * After a stop: a pause leaves the file and writes 193 unless the row was resumed in the
         * meantime; a cancel deletes the file; a clear leaves the row paused.
         */
        private void stopped(File file) {
            cancelProgress();
            // A cancel writes nothing to the row, which stays 490 or is already gone.
            if (mStop == STOP_CANCEL) {
                file.delete();
                return;
            }
            writeProgress();
            ContentValues values = new ContentValues();
            values.put(Impl.COLUMN_STATUS, Impl.STATUS_PAUSED_BY_APP);
            if (mStop == STOP_PAUSE) {
                // If a resume has set control back to 0 in the meantime, nothing is written and
                // the next scan runs the row again.
                updateRow(mId, values, Impl.COLUMN_CONTROL + " = ?", Impl.CONTROL_PAUSED);
            } else {
                // Conditioned on 192, so a clear never overwrites a status that changed after the
                // claim.
                updateRow(mId, values, Impl.COLUMN_STATUS + " = ?", Impl.STATUS_RUNNING);
            }
        }

        /**
         * Writes the final status (never over a cancel), posts the notifications and, for a
         * finished file, hands it on to be installed.
         */
        private void finish(int status, File file) {
            ContentValues values = new ContentValues();
            values.put(Impl.COLUMN_STATUS, status);
            values.put(Impl.COLUMN_CURRENT_BYTES, mCurrent);
            values.put(Impl.COLUMN_TOTAL_BYTES, mTotal);
            values.put(Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
            // Matches nothing when the row is canceled or deleted. In that case there is no
            // completion notification and no install, but the progress notification is still
            // cancelled.
            int count = getContentResolver().update(Impl.CONTENT_URI, values, Impl._ID
                    + " = ? AND " + Impl.COLUMN_STATUS + " <> ?", new String[] {
                    String.valueOf(mId), String.valueOf(Impl.STATUS_CANCELED)
            });
            cancelProgress();
            if (count == 0 || file == null) {
                return;
            }
            // A campaign download gets only the campaign notification. An automatic update gets no
            // completion notification but still goes on to install.
            if (mCampaignId != null) {
                showCampaignComplete(file);
            } else if (mDownloadType != Impl.DOWNLOAD_TYPE_AUTO_UPDATE) {
                showComplete();
            }
            install(file);
        }

        /**
         * Root install when auto install is set; otherwise the installer, when the setting asks
         * for it and the download is not a silent update.
         */
        private void install(File file) {
            Session session = Session.get(DownloadService.this);
            boolean auto = session.isAutoInstall();
            // With auto install set, every finished file is sent, with the root flag true. With
            // only alert install set, automatic updates are skipped.
            if (auto || (session.isAlertInstall()
                    && mDownloadType != Impl.DOWNLOAD_TYPE_AUTO_UPDATE)) {
                Intent intent = new Intent(DownloadService.this, InstallService.class);
                intent.putExtra(InstallService.PATH, file.getAbsolutePath());
                intent.putExtra(InstallService.PACKAGE_NAME, mPackageName);
                intent.putExtra(InstallService.IS_ROOT_AUTO_INSTALL, auto);
                startService(intent);
            }
        }

        private void showProgress() {
            if (mDownloadType == Impl.DOWNLOAD_TYPE_AUTO_UPDATE) {
                return;
            }
            // For example, 250000 of 1000000 bytes gives "25%"; with the total unknown the text is
            // empty. Automatic updates show no progress at all.
            String progress = mTotal > 0 ? (int) (mCurrent * 100 / mTotal) + "%" : "";
            Notification notification = new Notification();
            notification.icon = android.R.drawable.stat_sys_download;
            notification.when = System.currentTimeMillis();
            // Ongoing, so the user can't swipe it away while the transfer runs.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.setLatestEventInfo(DownloadService.this, mTitle,
                    getString(R.string.download_status_downloading, progress),
                    downloadIntent());
            mNotificationManager.notify(NOTIFICATION_TAG, (int) mId, notification);
        }

        private void cancelProgress() {
            mNotificationManager.cancel(NOTIFICATION_TAG, (int) mId);
        }

        private void showComplete() {
            mNotificationManager.notify(NOTIFICATION_TAG, (int) mId,
                    completeNotification(downloadIntent()));
        }

        private Notification completeNotification(PendingIntent click) {
            Notification notification = new Notification();
            notification.icon = android.R.drawable.stat_sys_download_done;
            notification.tickerText = mTitle;
            notification.when = System.currentTimeMillis();
            // Auto-cancel removes the notification once it is clicked.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.setLatestEventInfo(DownloadService.this, mTitle,
                    getString(R.string.notification_download_complete), click);
            return notification;
        }

        /**
         * Posted under the id (int) (id * 5) that AppPushReceiver and CampaignWinActivity cancel.
         * Its click sends the campaign broadcast with the DownloadInfo of the row.
         */
        private void showCampaignComplete(File file) {
            DownloadInfo info = new DownloadInfo();
            info.id = mId;
            info.mPackageName = mPackageName;
            info.mAppName = mTitle;
            info.mFilePath = file.getAbsolutePath();
            info.mStatus = Impl.STATUS_SUCCESS;
            info.isCampgian = mCampaignId;
            info.isCampgian_win = mCampaignIsWin;
            Intent intent = new Intent(ACTION_CAMPAIGN);
            intent.setPackage(getPackageName());
            intent.putExtra(EXTRA_DOWNLOAD_INFO, (Serializable) info);
            // The request code (int) mId, with FLAG_UPDATE_CURRENT, gives each row its own
            // PendingIntent with its own DownloadInfo.
            mNotificationManager.notify((int) (mId * 5), completeNotification(
                    PendingIntent.getBroadcast(DownloadService.this, (int) mId, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT)));
        }

        /**
         * Opens the download manager page through AppPushReceiver.
         */
        private PendingIntent downloadIntent() {
            Intent intent = new Intent(ACTION_DOWNLOAD);
            intent.setPackage(getPackageName());
            // Request code 0 and no extras, so every row shares one PendingIntent.
            return PendingIntent.getBroadcast(DownloadService.this, 0, intent, 0);
        }
    }

    /**
     * Lowercase hex digest of the whole file, or null if the file can't be read.
     */
    private static String md5Of(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return DigestUtils.md5Hex(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
