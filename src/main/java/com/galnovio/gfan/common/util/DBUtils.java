/*
 * Maps UpgradeInfo, BuyLog, push items and log entries to rows of MarketProvider through the
 * ContentResolver. The update table is read by its ignore flag into maps keyed by package name.
 * addUpdateProduct replaces that table's contents with the server's list, and it and setIgnore
 * then call Session.setUpdateList so Session's copy follows the table. removeUpgradable deletes
 * one row and edits Session's list directly instead of reloading it. The remaining methods only
 * append rows to the buy log, push and log tables.
 */
package com.galnovio.gfan.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.vo.BuyLog;
import com.galnovio.gfan.common.vo.LogEntity;
import com.galnovio.gfan.common.vo.UpgradeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and writes the tables of MarketProvider. Every method is synchronous and catches its own
 * failures, since callers run on the UI thread, on workers and in the crash handler.
 */
public class DBUtils {

    private static final String TAG = "DBUtils";

    private static final String P_ID = "p_id";

    private static final String P_PACKAGE_NAME = "p_package_name";

    private static final String P_NEW_VERSION_NAME = "p_new_version_name";

    private static final String P_NEW_VERSION_CODE = "p_new_version_code";

    private static final String P_SIGNATURE = "p_signature";

    private static final String P_NAME = "p_name";

    private static final String P_SIZE = "p_size";

    private static final String P_SOURCE_TYPE = "p_source_type";

    private static final String P_UPDATE_DESC = "p_update_desc";

    /**
     * Holds 1 when the user ignored the update and 0 otherwise; queryUpdates, addUpdateProduct and
     * setIgnore all use these two values.
     */
    private static final String P_UPDATE_IGNORE = "p_update_ingore";

    /**
     * Each name serves both as the key read from a pushed item's map and as the column it is
     * stored in.
     */
    private static final String[] PUSH_KEYS = {
            "id", "title", "description", "update_time", "nid", "rule", "url"
    };

    /**
     * The upgradable apps the user has not ignored, keyed by package name. Never null.
     */
    public static ConcurrentHashMap<String, UpgradeInfo> queryUpdateProduct(Context context) {
        return queryUpdates(context, 0);
    }

    /**
     * The upgradable apps the user has ignored, keyed by package name. Never null.
     */
    public static ConcurrentHashMap<String, UpgradeInfo> queryIgnoredUpdateProduct(Context context) {
        return queryUpdates(context, 1);
    }

    /**
     * The flag goes in as the text "0" or "1". Rows without a package name are skipped, and a
     * later row with the same package replaces an earlier one in the map. On a failure the rows
     * read so far are returned.
     */
    private static ConcurrentHashMap<String, UpgradeInfo> queryUpdates(Context context, int ignored) {
        ConcurrentHashMap<String, UpgradeInfo> result = new ConcurrentHashMap<String, UpgradeInfo>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MarketProvider.UPDATE_CONTENT_URI, null,
                    P_UPDATE_IGNORE + " = ?", new String[] {
                        String.valueOf(ignored)
                    }, null);
            // The query may return null instead of a cursor; that yields an empty map.
            while (cursor != null && cursor.moveToNext()) {
                UpgradeInfo info = new UpgradeInfo();
                // If a column were missing, getColumnIndex would give -1 and the read would throw;
                // the catch below then returns the partial map.
                info.pid = cursor.getString(cursor.getColumnIndex(P_ID));
                info.pkgName = cursor.getString(cursor.getColumnIndex(P_PACKAGE_NAME));
                info.versionName = cursor.getString(cursor.getColumnIndex(P_NEW_VERSION_NAME));
                info.versionCode = cursor.getInt(cursor.getColumnIndex(P_NEW_VERSION_CODE));
                info.signature = cursor.getString(cursor.getColumnIndex(P_SIGNATURE));
                info.name = cursor.getString(cursor.getColumnIndex(P_NAME));
                info.size = cursor.getString(cursor.getColumnIndex(P_SIZE));
                info.sourceType = cursor.getString(cursor.getColumnIndex(P_SOURCE_TYPE));
                info.update_desc = cursor.getString(cursor.getColumnIndex(P_UPDATE_DESC));
                if (info.pkgName != null) {
                    result.put(info.pkgName, info);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "queryUpdates", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Stores the server's list of upgradable apps: rows of packages no longer listed are
     * deleted, listed ones are written anew and keep the ignore flag the user gave them. Then
     * Session reloads its list and count. Returns the number of updates not ignored.
     */
    public static int addUpdateProduct(Context context, HashMap<String, UpgradeInfo> updates) {
        int count = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            // The ignored set is read before any row is deleted or inserted, so each package keeps
            // its flag. It is copied into a HashSet of keys because only membership is needed.
            HashSet<String> ignored = new HashSet<String>(queryIgnoredUpdateProduct(context).keySet());
            ArrayList<String> packages = new ArrayList<String>();
            for (UpgradeInfo info : updates.values()) {
                if (info.pkgName != null) {
                    packages.add(info.pkgName);
                }
            }
            // With no named package every row goes. Otherwise the clause has one placeholder per
            // package; for a and b it is "p_package_name NOT IN (?,?)", with a and b as its
            // arguments.
            if (packages.isEmpty()) {
                resolver.delete(MarketProvider.UPDATE_CONTENT_URI, null, null);
            } else {
                StringBuilder where = new StringBuilder(P_PACKAGE_NAME + " NOT IN (");
                for (int i = 0; i < packages.size(); i++) {
                    where.append(i == 0 ? "?" : ",?");
                }
                where.append(")");
                resolver.delete(MarketProvider.UPDATE_CONTENT_URI, where.toString(),
                        packages.toArray(new String[packages.size()]));
            }
            // Each listed package takes its flag from the set read at the start. Example: if b was
            // ignored before and the list is {a, b}, then b is written with 1 and not counted, so
            // the method returns 1.
            for (UpgradeInfo info : updates.values()) {
                if (info.pkgName == null) {
                    continue;
                }
                boolean isIgnored = ignored.contains(info.pkgName);
                ContentValues values = new ContentValues();
                values.put(P_ID, info.pid);
                values.put(P_PACKAGE_NAME, info.pkgName);
                values.put(P_NEW_VERSION_NAME, info.versionName);
                values.put(P_NEW_VERSION_CODE, info.versionCode);
                values.put(P_SIGNATURE, info.signature);
                values.put(P_NAME, info.name);
                values.put(P_SIZE, info.size);
                values.put(P_SOURCE_TYPE, info.sourceType);
                values.put(P_UPDATE_DESC, info.update_desc);
                values.put(P_UPDATE_IGNORE, isIgnored ? 1 : 0);
                resolver.insert(MarketProvider.UPDATE_CONTENT_URI, values);
                if (!isIgnored) {
                    count++;
                }
            }
            // Reached only when every write succeeded. After an exception Session is not reloaded,
            // and the method returns the count reached so far.
            Session.get(context).setUpdateList();
        } catch (Exception e) {
            Log.e(TAG, "addUpdateProduct", e);
        }
        return count;
    }

    /**
     * Marks the package's row as ignored, so it moves from queryUpdateProduct's result to
     * queryIgnoredUpdateProduct's.
     */
    public static void ignoreUpdate(Context context, String packageName) {
        setIgnore(context, 1, P_PACKAGE_NAME + " = ?", new String[] {
            packageName
        });
    }

    /**
     * Clears the ignore mark of one package, so it is counted as an update again.
     */
    public static void cancelIgnoreUpdate(Context context, String packageName) {
        setIgnore(context, 0, P_PACKAGE_NAME + " = ?", new String[] {
            packageName
        });
    }

    /**
     * Matches every row whose flag is 1 and sets it to 0.
     */
    public static void cancelAllIgnoreUpdate(Context context) {
        setIgnore(context, 0, P_UPDATE_IGNORE + " = ?", new String[] {
            "1"
        });
    }

    /**
     * Sets the ignore flag of the matching rows, then Session reloads its update list and count.
     */
    private static void setIgnore(Context context, int ignore, String where, String[] whereArgs) {
        try {
            ContentValues values = new ContentValues();
            values.put(P_UPDATE_IGNORE, ignore);
            context.getContentResolver().update(MarketProvider.UPDATE_CONTENT_URI, values, where,
                    whereArgs);
            Session.get(context).setUpdateList();
        } catch (Exception e) {
            Log.e(TAG, "setIgnore", e);
        }
    }

    /**
     * For a removed package: deletes its update row, and takes it off Session's list when it
     * was there.
     */
    public static void removeUpgradable(Context context, Session session, String packageName) {
        try {
            // Membership is read before the delete. Session's list is changed only for a package
            // it holds, and is not reloaded from the table.
            boolean listed = session.getUpdateList().containsKey(packageName);
            context.getContentResolver().delete(MarketProvider.UPDATE_CONTENT_URI,
                    P_PACKAGE_NAME + " = ?", new String[] {
                        packageName
                    });
            if (listed) {
                session.removeUpdateItem(packageName);
            }
        } catch (Exception e) {
            Log.e(TAG, "removeUpgradable", e);
        }
    }

    /**
     * The buy log reuses the update table's p_id and p_package_name column names.
     */
    public static void insertBuyLog(Context context, BuyLog log) {
        try {
            ContentValues values = new ContentValues();
            values.put(P_ID, log.pId);
            values.put(P_PACKAGE_NAME, log.packageName);
            context.getContentResolver().insert(MarketProvider.BUY_LOG_CONTENT_URI, values);
        } catch (Exception e) {
            Log.e(TAG, "insertBuyLog", e);
        }
    }

    /**
     * One row per pushed product, under the keys id, title, description, update_time, nid, rule
     * and url.
     */
    public static void insertPushItems(Context context, ArrayList<HashMap<String, Object>> items) {
        try {
            ContentResolver resolver = context.getContentResolver();
            for (HashMap<String, Object> item : items) {
                ContentValues values = new ContentValues();
                for (String key : PUSH_KEYS) {
                    Object value = item.get(key);
                    // A key missing from the item, or mapped to null, is stored as a null column
                    // value. Any other value is stored as its toString text.
                    values.put(key, value == null ? null : value.toString());
                }
                resolver.insert(MarketProvider.PUSH_CONTENT_URI, values);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertPushItems", e);
        }
    }

    /**
     * Keeps the entry's text with the time it was stored.
     */
    public static void insertLog(Context context, LogEntity log) {
        try {
            ContentValues values = new ContentValues();
            // String.valueOf turns a null entry into the text "null" rather than throwing. The
            // time is when the row is written, in milliseconds.
            values.put("content", String.valueOf(log));
            values.put("time", System.currentTimeMillis());
            context.getContentResolver().insert(MarketProvider.LOG_CONTENT_URI, values);
        } catch (Throwable e) {
            Log.e(TAG, "insertLog", e);
        }
    }
}
