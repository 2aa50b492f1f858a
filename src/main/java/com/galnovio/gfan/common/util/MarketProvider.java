package com.galnovio.gfan.common.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The market's own tables: upgradable apps (with the user's ignore flag), the buy log, pushed
 * recommendations and client logs. Each table is the URI content://AUTHORITY/table. An insert
 * replaces the row that has the same unique key.
 */
public class MarketProvider extends ContentProvider {

    public static final String AUTHORITY = "com.galnovio.gfan.market";

    static final String TABLE_UPDATE = "update_products";

    static final String TABLE_BUY_LOG = "buy_log";

    static final String TABLE_PUSH = "push_items";

    static final String TABLE_LOG = "logs";

    public static final Uri UPDATE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_UPDATE);

    static final Uri BUY_LOG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_BUY_LOG);

    static final Uri PUSH_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_PUSH);

    static final Uri LOG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_LOG);

    private static final String[] TABLES = {
            TABLE_UPDATE, TABLE_BUY_LOG, TABLE_PUSH, TABLE_LOG
    };

    private static final String DB_NAME = "market.db";

    private static final int DB_VERSION = 1;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            sURIMatcher.addURI(AUTHORITY, TABLES[i], i);
        }
    }

    private SQLiteOpenHelper mOpenHelper;

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_UPDATE + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "p_id TEXT,"
                    + "p_package_name TEXT UNIQUE,"
                    + "p_new_version_name TEXT,"
                    + "p_new_version_code INTEGER,"
                    + "p_signature TEXT,"
                    + "p_name TEXT,"
                    + "p_size TEXT,"
                    + "p_source_type TEXT,"
                    + "p_update_desc TEXT,"
                    + "p_update_ingore INTEGER NOT NULL DEFAULT 0);");
            db.execSQL("CREATE TABLE " + TABLE_BUY_LOG + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "p_id TEXT UNIQUE,"
                    + "p_package_name TEXT);");
            db.execSQL("CREATE TABLE " + TABLE_PUSH + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "id TEXT UNIQUE,"
                    + "title TEXT,"
                    + "description TEXT,"
                    + "update_time TEXT,"
                    + "nid TEXT,"
                    + "rule TEXT,"
                    + "url TEXT);");
            db.execSQL("CREATE TABLE " + TABLE_LOG + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "content TEXT,"
                    + "time INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String table : TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        int match = sURIMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return TABLES[match];
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + table(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mOpenHelper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = mOpenHelper.getWritableDatabase().insertWithOnConflict(table(uri), null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(table(uri), values, selection,
                selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
