/*
 * Stores the download rows in one SQLite table and serves them under two URI shapes, the whole
 * table (my_downloads) and a single row (my_downloads/<id>). For query, update and delete the
 * single-row shape becomes an _id condition ANDed with the caller's selection; insert accepts only
 * the whole-table shape. Every successful write notifies CONTENT_URI, and every cursor is
 * registered on that same URI whichever shape it was queried with, so a change to any row
 * refreshes every open cursor and wakes every observer.
 */
package com.galnovio.gfan.common.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.galnovio.gfan.common.download.DownloadManager.Impl;

/**
 * The download table behind DownloadManager.Impl.CONTENT_URI, in an SQLite database of the app's
 * process. Every change is notified on CONTENT_URI, which is what Session's cursor observer
 * watches. A change of the control column (pause, resume) starts DownloadService, as
 * DownloadManager has no Context of its own to start it with.
 */
public class DownloadProvider extends ContentProvider {

    /**
     * File name of the database in the app's own databases directory.
     */
    private static final String DB_NAME = "downloads.db";

    /**
     * Raising this number makes onUpgrade drop the table, and every download row with it.
     */
    private static final int DB_VERSION = 1;

    private static final String DB_TABLE = "downloads";

    private static final int MY_DOWNLOADS = 1;

    private static final int MY_DOWNLOADS_ID = 2;

    /**
     * "#" matches only a numeric last segment. Any other URI gives NO_MATCH: getType returns null
     * for it, and query, insert, update and delete throw IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(Impl.AUTHORITY, "my_downloads", MY_DOWNLOADS);
        sURIMatcher.addURI(Impl.AUTHORITY, "my_downloads/#", MY_DOWNLOADS_ID);
    }

    /**
     * Set in onCreate; the database file itself is opened on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper mOpenHelper;

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * AUTOINCREMENT keeps SQLite from giving a new row the id of a deleted one, so ids held by
         * running tasks and notifications stay unique. The column defaults match the values
         * Request.toContentValues writes.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The numeric columns are INTEGER so that selections with quoted numbers, such as
            // status >= '190', compare as numbers.
            db.execSQL("CREATE TABLE " + DB_TABLE + "("
                    + Impl._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Impl.COLUMN_URI + " TEXT,"
                    + Impl.COLUMN_TITLE + " TEXT,"
                    + Impl.COLUMN_PACKAGE_NAME + " TEXT,"
                    + Impl.COLUMN_NOTIFICATION_EXTRAS + " TEXT,"
                    + Impl.COLUMN_NOTIFICATION_PACKAGE + " TEXT,"
                    + Impl.COLUMN_MD5 + " TEXT,"
                    + Impl.COLUMN_SOURCE + " INTEGER NOT NULL DEFAULT 0,"
                    + Impl.COLUMN_DESTINATION + " INTEGER NOT NULL DEFAULT 0,"
                    + Impl.COLUMN_MIME_TYPE + " TEXT,"
                    + Impl.COLUMN_STATUS + " INTEGER NOT NULL DEFAULT 190,"
                    + Impl.COLUMN_CONTROL + " INTEGER NOT NULL DEFAULT 0,"
                    + Impl._DATA + " TEXT,"
                    + Impl.COLUMN_CURRENT_BYTES + " INTEGER NOT NULL DEFAULT 0,"
                    + Impl.COLUMN_TOTAL_BYTES + " INTEGER NOT NULL DEFAULT 0,"
                    + Impl.COLUMN_DOWNLOAD_TYPE + " INTEGER NOT NULL DEFAULT 0,"
                    + Impl.COLUMN_CAMPAIGN_ID + " TEXT,"
                    + Impl.COLUMN_CAMPAIGN_IS_WIN + " TEXT,"
                    + Impl.COLUMN_CAMPAIGN_FINISH_DATE + " TEXT,"
                    + Impl.COLUMN_LAST_MODIFICATION + " INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the table and recreates it empty; no rows are carried over.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        // Does no disk access, so provider start-up stays cheap.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case MY_DOWNLOADS:
                return "vnd.android.cursor.dir/download";
            case MY_DOWNLOADS_ID:
                return "vnd.android.cursor.item/download";
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DB_TABLE);
        int match = sURIMatcher.match(uri);
        if (match == MY_DOWNLOADS_ID) {
            // SQLiteQueryBuilder ANDs this id condition with the caller's selection.
            qb.appendWhere(Impl._ID + "=" + ContentUris.parseId(uri));
        } else if (match != MY_DOWNLOADS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor cursor = qb.query(mOpenHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            // Registered on the table URI rather than the queried URI, because notifyChange always
            // fires on CONTENT_URI.
            cursor.setNotificationUri(getContext().getContentResolver(), Impl.CONTENT_URI);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are inserted only through the whole-table URI; the id comes from AUTOINCREMENT.
        if (sURIMatcher.match(uri) != MY_DOWNLOADS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long rowId = mOpenHelper.getWritableDatabase().insert(DB_TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure. A null result then makes
        // DownloadManager.enqueue return -1 without starting the service.
        if (rowId == -1) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(Impl.CONTENT_URI, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(DB_TABLE, values,
                whereWithId(uri, selection), selectionArgs);
        // When no row matched, there is no notification and no service start. For example,
        // resuming a running row changes nothing.
        if (count > 0) {
            notifyChange();
            // Pause and resume only change rows; the service has to look at them.
            if (values.containsKey(Impl.COLUMN_CONTROL)) {
                startDownloadService();
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(DB_TABLE,
                whereWithId(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /**
     * Builds the where clause for update and delete. For example, .../my_downloads/7 with the
     * selection "status = ?" gives "_id=7 AND (status = ?)". The parentheses keep an OR inside the
     * selection from escaping the id condition. For the whole-table URI the selection is passed on
     * as given, and may be null.
     */
    private String whereWithId(Uri uri, String selection) {
        int match = sURIMatcher.match(uri);
        if (match == MY_DOWNLOADS) {
            return selection;
        } else if (match == MY_DOWNLOADS_ID) {
            String where = Impl._ID + "=" + ContentUris.parseId(uri);
            if (!TextUtils.isEmpty(selection)) {
                where = where + " AND (" + selection + ")";
            }
            return where;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    private void notifyChange() {
        // A null observer means no observer is skipped, so every registered observer is told,
        // including DownloadService's.
        getContext().getContentResolver().notifyChange(Impl.CONTENT_URI, null);
    }

    private void startDownloadService() {
        Context context = getContext();
        context.startService(new Intent(context, DownloadService.class));
    }
}
