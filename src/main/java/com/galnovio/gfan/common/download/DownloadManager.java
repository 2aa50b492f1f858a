package com.galnovio.gfan.common.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * The app's own download manager. Every row lives in DownloadProvider behind Impl.CONTENT_URI,
 * and DownloadService does the transfers. Each method is one synchronous ContentResolver call,
 * so an instance keeps no state besides the resolver and the package name and may be used from
 * any thread.
 */
public class DownloadManager {

    private ContentResolver mResolver;

    private String mPackageName;

    public DownloadManager(ContentResolver resolver, String packageName) {
        mResolver = resolver;
        mPackageName = packageName;
    }

    /**
     * Inserts a pending row for the request and starts DownloadService. The third argument is
     * not used. Returns the new row id, or -1 when the insert failed.
     */
    public long enqueue(Context context, Request request, Object tag) {
        Uri uri = mResolver.insert(Impl.CONTENT_URI, request.toContentValues(mPackageName));
        if (uri == null) {
            return -1;
        }
        context.startService(new Intent(context, DownloadService.class));
        return ContentUris.parseId(uri);
    }

    /**
     * Marks the row as paused by the user. A running transfer is stopped by DownloadService,
     * which then writes 193. Any other row that is not finished gets 193 here at once, so a
     * paused row always counts as pending and can be resumed.
     */
    public void pauseDownload(long id) {
        ContentValues values = new ContentValues();
        values.put(Impl.COLUMN_CONTROL, Impl.CONTROL_PAUSED);
        mResolver.update(Impl.CONTENT_URI, values, Impl._ID + " = ?", getWhereArgsForIds(new long[] {
                id
        }));
        values = new ContentValues();
        values.put(Impl.COLUMN_STATUS, Impl.STATUS_PAUSED_BY_APP);
        mResolver.update(Impl.CONTENT_URI, values, Impl._ID + " = ? AND " + Impl.COLUMN_STATUS
                + " <> ? AND " + Impl.COLUMN_STATUS + " <> ? AND " + Impl.COLUMN_STATUS
                + " <> ? AND " + Impl.COLUMN_STATUS + " <> ?", new String[] {
                String.valueOf(id), String.valueOf(Impl.STATUS_RUNNING),
                String.valueOf(Impl.STATUS_SUCCESS), String.valueOf(Impl.STATUS_INSTALLED),
                String.valueOf(Impl.STATUS_CANCELED)
        });
    }

    /**
     * Puts a paused, waiting, pending or failed row back to 190 with the run control, and
     * DownloadService picks it up again (continuing the partial file when it can). Running and
     * finished rows are left alone.
     */
    public void resumeDownload(long id) {
        resume(id, null);
    }

    /**
     * Same as resumeDownload, and marks the row as a silent automatic update.
     */
    public void resumeDownloadAutoUpdate(long id) {
        resume(id, Impl.DOWNLOAD_TYPE_AUTO_UPDATE);
    }

    private void resume(long id, Integer downloadType) {
        ContentValues values = new ContentValues();
        values.put(Impl.COLUMN_CONTROL, Impl.CONTROL_RUN);
        values.put(Impl.COLUMN_STATUS, Impl.STATUS_PENDING);
        if (downloadType != null) {
            values.put(Impl.COLUMN_DOWNLOAD_TYPE, downloadType);
        }
        mResolver.update(Impl.CONTENT_URI, values, Impl._ID + " = ? AND " + Impl.COLUMN_STATUS
                + " <> ? AND " + Impl.COLUMN_STATUS + " <> ? AND " + Impl.COLUMN_STATUS
                + " <> ? AND " + Impl.COLUMN_STATUS + " <> ?", new String[] {
                String.valueOf(id), String.valueOf(Impl.STATUS_RUNNING),
                String.valueOf(Impl.STATUS_SUCCESS), String.valueOf(Impl.STATUS_INSTALLED),
                String.valueOf(Impl.STATUS_CANCELED)
        });
    }

    /**
     * Sets 490. DownloadService stops the transfer and deletes the partial file; Session then
     * removes the row.
     */
    public void cancelDownload(long id) {
        ContentValues values = new ContentValues();
        values.put(Impl.COLUMN_STATUS, Impl.STATUS_CANCELED);
        mResolver.update(Impl.CONTENT_URI, values, Impl._ID + " = ?", getWhereArgsForIds(new long[] {
                id
        }));
    }

    /**
     * Deletes the rows and their files, finished or partial. Returns the number of rows deleted.
     */
    public int remove(long... ids) {
        if (ids == null || ids.length == 0) {
            return 0;
        }
        String where = getWhereClauseForIds(ids);
        String[] whereArgs = getWhereArgsForIds(ids);
        Cursor cursor = mResolver.query(Impl.CONTENT_URI, new String[] {
                Impl._DATA
        }, where, whereArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (!TextUtils.isEmpty(path)) {
                        new File(path).delete();
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return mResolver.delete(Impl.CONTENT_URI, where, whereArgs);
    }

    /**
     * Moves the finished downloads of the package to 260 (installed), or back to 200. Nothing
     * happens when the package has no finished download.
     */
    public void completeInstallation(String packageName, boolean installed) {
        ContentValues values = new ContentValues();
        values.put(Impl.COLUMN_STATUS, installed ? Impl.STATUS_INSTALLED : Impl.STATUS_SUCCESS);
        String where = Impl.COLUMN_PACKAGE_NAME + " = ? AND (" + Impl.COLUMN_STATUS + " = ? OR "
                + Impl.COLUMN_STATUS + " = ?)";
        String[] whereArgs = new String[] {
                packageName, String.valueOf(Impl.STATUS_SUCCESS),
                String.valueOf(Impl.STATUS_INSTALLED)
        };
        mResolver.update(Impl.CONTENT_URI, values, where, whereArgs);
    }

    /**
     * Deletes the files of the package's installed downloads; the rows stay (the "delete after
     * installation" setting).
     */
    public void deleteInstalledFiles(String packageName) {
        Cursor cursor = mResolver.query(Impl.CONTENT_URI, new String[] {
                Impl._DATA
        }, Impl.COLUMN_PACKAGE_NAME + " = ? AND " + Impl.COLUMN_STATUS + " = ?", new String[] {
                packageName, String.valueOf(Impl.STATUS_INSTALLED)
        }, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    if (!TextUtils.isEmpty(cursor.getString(0))) {
                        new File(cursor.getString(0)).delete();
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * "(_id = ? OR _id = ? ...)" with one placeholder per id.
     */
    public static String getWhereClauseForIds(long[] ids) {
        StringBuilder where = new StringBuilder();
        where.append("(");
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                where.append(" OR ");
            }
            where.append(Impl._ID).append(" = ?");
        }
        where.append(")");
        return where.toString();
    }

    /**
     * The ids as strings, in order, for getWhereClauseForIds.
     */
    public static String[] getWhereArgsForIds(long[] ids) {
        String[] whereArgs = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            whereArgs[i] = String.valueOf(ids[i]);
        }
        return whereArgs;
    }

    /**
     * One download to enqueue. Every value may be null; the setters store it as given.
     */
    public static class Request {

        private Uri mUri;

        private String mTitle;

        private String mPackageName;

        private String mIconUrl;

        private String mMD5;

        private int mSourceType = Impl.SOURCE_MARKET;

        private int mDownloadType = Impl.DOWNLOAD_TYPE_NORMAL;

        private String mCampaignId;

        private String mCampaignFinishDate;

        private String mCampaignIsWin;

        public Request(Uri uri) {
            mUri = uri;
        }

        public Request setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Request setPackageName(String packageName) {
            mPackageName = packageName;
            return this;
        }

        /**
         * Kept in notificationextras, which Session reads as the icon.
         */
        public Request setIconUrl(String iconUrl) {
            mIconUrl = iconUrl;
            return this;
        }

        /**
         * The MD5 the finished file must have; DownloadService sets 486 on a mismatch.
         */
        public Request setMD5(String md5) {
            mMD5 = md5;
            return this;
        }

        public Request setSourceType(int sourceType) {
            mSourceType = sourceType;
            return this;
        }

        public Request setDownload_type(int downloadType) {
            mDownloadType = downloadType;
            return this;
        }

        public Request setCampaign_id(String campaignId) {
            mCampaignId = campaignId;
            return this;
        }

        public Request setCampaign_finish_date(String finishDate) {
            mCampaignFinishDate = finishDate;
            return this;
        }

        public Request setCampaign_isWin(String isWin) {
            mCampaignIsWin = isWin;
            return this;
        }

        /**
         * The row for this request, with the defaults Session's query filters on: status 190,
         * run control, destination 0 and the APK MIME type.
         */
        ContentValues toContentValues(String notificationPackage) {
            ContentValues values = new ContentValues();
            values.put(Impl.COLUMN_URI, mUri == null ? null : mUri.toString());
            values.put(Impl.COLUMN_TITLE, mTitle);
            values.put(Impl.COLUMN_PACKAGE_NAME, mPackageName);
            values.put(Impl.COLUMN_NOTIFICATION_EXTRAS, mIconUrl);
            values.put(Impl.COLUMN_MD5, mMD5);
            values.put(Impl.COLUMN_SOURCE, mSourceType);
            values.put(Impl.COLUMN_DOWNLOAD_TYPE, mDownloadType);
            values.put(Impl.COLUMN_CAMPAIGN_ID, mCampaignId);
            values.put(Impl.COLUMN_CAMPAIGN_FINISH_DATE, mCampaignFinishDate);
            values.put(Impl.COLUMN_CAMPAIGN_IS_WIN, mCampaignIsWin);
            values.put(Impl.COLUMN_NOTIFICATION_PACKAGE, notificationPackage);
            values.put(Impl.COLUMN_DESTINATION, Impl.DESTINATION_EXTERNAL);
            values.put(Impl.COLUMN_MIME_TYPE, Impl.MIMETYPE_APK);
            values.put(Impl.COLUMN_STATUS, Impl.STATUS_PENDING);
            values.put(Impl.COLUMN_CONTROL, Impl.CONTROL_RUN);
            values.put(Impl.COLUMN_CURRENT_BYTES, 0);
            values.put(Impl.COLUMN_TOTAL_BYTES, 0);
            values.put(Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
            return values;
        }
    }

    /**
     * The download table: URI, columns, status and control values, and the status tests the
     * callers use.
     */
    public static final class Impl {

        private Impl() {
        }

        public static final String AUTHORITY = "com.galnovio.gfan.downloads";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");

        public static final String _ID = "_id";

        /** Source URL. */
        public static final String COLUMN_URI = "uri";

        public static final String COLUMN_TITLE = "title";

        public static final String COLUMN_PACKAGE_NAME = "package_name";

        /** Icon URL (or package name) shown by the lists. */
        public static final String COLUMN_NOTIFICATION_EXTRAS = "notificationextras";

        /** The package of the app that enqueued the row. */
        public static final String COLUMN_NOTIFICATION_PACKAGE = "notificationpackage";

        public static final String COLUMN_MD5 = "md5";

        public static final String COLUMN_SOURCE = "source";

        public static final String COLUMN_DESTINATION = "destination";

        public static final String COLUMN_MIME_TYPE = "mimetype";

        public static final String COLUMN_STATUS = "status";

        public static final String COLUMN_CONTROL = "control";

        /** Absolute path of the file. */
        public static final String _DATA = "_data";

        public static final String COLUMN_CURRENT_BYTES = "current_bytes";

        public static final String COLUMN_TOTAL_BYTES = "total_bytes";

        public static final String COLUMN_DOWNLOAD_TYPE = "download_type";

        public static final String COLUMN_CAMPAIGN_ID = "capmaign_id";

        public static final String COLUMN_CAMPAIGN_IS_WIN = "capmaign_is_win";

        public static final String COLUMN_CAMPAIGN_FINISH_DATE = "capmaign_finish_date";

        public static final String COLUMN_LAST_MODIFICATION = "lastmod";

        public static final String MIMETYPE_APK = "application/vnd.android.package-archive";

        public static final int DESTINATION_EXTERNAL = 0;

        public static final int DESTINATION_CACHE_PARTITION = 1;

        public static final int SOURCE_MARKET = 0;

        public static final int SOURCE_BBS = 1;

        public static final int SOURCE_SOFT = 2;

        public static final int SOURCE_OTA = 3;

        public static final int DOWNLOAD_TYPE_NORMAL = 0;

        /** A silent update downloaded in the background on Wi-Fi. */
        public static final int DOWNLOAD_TYPE_AUTO_UPDATE = 1;

        public static final int CONTROL_RUN = 0;

        public static final int CONTROL_PAUSED = 1;

        /** Queued behind the downloads that are running. */
        public static final int CONTROL_WAITING = 2;

        public static final int STATUS_PENDING = 190;

        public static final int STATUS_RUNNING = 192;

        public static final int STATUS_PAUSED_BY_APP = 193;

        public static final int STATUS_WAITING_TO_RETRY = 194;

        public static final int STATUS_WAITING_FOR_NETWORK = 195;

        public static final int STATUS_QUEUED_FOR_WIFI = 196;

        public static final int STATUS_SUCCESS = 200;

        /** The downloaded app has been installed. */
        public static final int STATUS_INSTALLED = 260;

        public static final int STATUS_BAD_REQUEST = 400;

        public static final int STATUS_NOT_ACCEPTABLE = 406;

        public static final int STATUS_LENGTH_REQUIRED = 411;

        public static final int STATUS_PRECONDITION_FAILED = 412;

        /** The finished file does not have the MD5 of the request. */
        public static final int STATUS_FILE_MD5_ERROR = 486;

        public static final int STATUS_FILE_ALREADY_EXISTS_ERROR = 488;

        public static final int STATUS_CANNOT_RESUME = 489;

        public static final int STATUS_CANCELED = 490;

        public static final int STATUS_UNKNOWN_ERROR = 491;

        public static final int STATUS_FILE_ERROR = 492;

        public static final int STATUS_UNHANDLED_REDIRECT = 493;

        public static final int STATUS_UNHANDLED_HTTP_CODE = 494;

        public static final int STATUS_HTTP_DATA_ERROR = 495;

        public static final int STATUS_HTTP_EXCEPTION = 496;

        public static final int STATUS_TOO_MANY_REDIRECTS = 497;

        public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 498;

        public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 499;

        public static boolean isStatusRunning(int status) {
            return status == STATUS_RUNNING;
        }

        public static boolean isStatusPaused(int status) {
            return status == STATUS_PAUSED_BY_APP;
        }

        /**
         * Waiting to run: 190, 193 (paused) and 194 to 196.
         */
        public static boolean isStatusPending(int status) {
            return status >= STATUS_PENDING && status < STATUS_SUCCESS && status != STATUS_RUNNING;
        }

        /**
         * Only 200; 260 (installed) is tested on its own by the callers.
         */
        public static boolean isStatusSuccess(int status) {
            return status == STATUS_SUCCESS;
        }

        public static boolean isStatusError(int status) {
            return status >= 400 && status < 600;
        }

        public static boolean isStatusNotCancelError(int status) {
            return isStatusError(status) && status != STATUS_CANCELED;
        }

        /**
         * Takes the control value.
         */
        public static boolean isStatusWaiting(int control) {
            return control == CONTROL_WAITING;
        }

        /**
         * Takes the control value.
         */
        public static boolean isStatusPauseing(int control) {
            return control == CONTROL_PAUSED;
        }
    }
}
