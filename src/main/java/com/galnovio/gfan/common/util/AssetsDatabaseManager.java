/*
 * Keeps one process-wide manager that copies SQLite databases bundled as assets into a
 * package-specific directory and opens them, caching each handle by file name. initManager must
 * run first, or getManager returns null. getDatabase copies the asset when the preference flag for
 * that name is false or the file is missing, then opens and caches it. closeDatabase and
 * closeAllDatabase close handles and drop them from the cache.
 */
package com.galnovio.gfan.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class AssetsDatabaseManager {
	private static String tag = "AssetsDatabase";
	@SuppressLint("SdCardPath")
	private static String databasepath = "/data/data/%s/database";
	private static AssetsDatabaseManager mInstance = null;
	private Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();
	private Context context = null;

	/**
	 * Instances come only from initManager, which keeps the first one created.
	 */
	private AssetsDatabaseManager(Context context) {
		this.context = context;
	}

	public static void closeAllDatabase() {
		Log.i(tag, "closeAllDatabase");
		// Does nothing if initManager was never called.
		if (mInstance != null) {
			for (SQLiteDatabase db : mInstance.databases.values()) {
				if (db != null) {
					db.close();
				}
			}
			mInstance.databases.clear();
		}
	}

	private boolean copyAssetsToFilesystem(String assetsSrc, String des) {
		Log.i(tag, "Copy " + assetsSrc + " to " + des);
		InputStream istream = null;
		OutputStream ostream = null;
		boolean res = false;
		try {
			istream = context.getAssets().open(assetsSrc);
			ostream = new FileOutputStream(des);
			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((length = istream.read(buffer)) > 0) {
				ostream.write(buffer, 0, length);
			}
			istream.close();
			ostream.close();
			// true is set only after both streams close; any exception returns false and can leave
			// a partial file at des.
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (istream != null)
					istream.close();
				if (ostream != null)
					ostream.close();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

		return res;
	}

	private String getDatabaseFile(String databaseFilename) {
		return getDatabaseFilepath() + "/" + databaseFilename;
	}

	private String getDatabaseFilepath() {
		return String.format(databasepath, context.getApplicationInfo().packageName);
	}

	public static AssetsDatabaseManager getManager() {
		return mInstance;
	}

	public static void initManager(Context context) {
		// Only the first call's context is kept; later calls are ignored.
		if (mInstance == null) {
			mInstance = new AssetsDatabaseManager(context);
		}
	}

	public boolean closeDatabase(String databaseFilename) {
		boolean success = false;
		// Returns false when the name is not cached, e.g. never opened or already closed.
		if (databases.get(databaseFilename) != null) {
			databases.get(databaseFilename).close();
			databases.remove(databaseFilename);
			success = true;
		}
		return success;
	}

	public SQLiteDatabase getDatabase(String databaseFilename) {
		SQLiteDatabase sqliteDatabase = null;
		if (databases.get(databaseFilename) != null) {
			sqliteDatabase = databases.get(databaseFilename);
		} else if (context != null) {
			Log.i(tag, String.format("Create database %s", databaseFilename));
			String databaseFilepath = getDatabaseFilepath();
			String databaseFile = getDatabaseFile(databaseFilename);
			File file = new File(databaseFile);

			// The preferences file is named after the class; each key is a database filename and
			// turns true after a successful copy.
			SharedPreferences dbPreferences = context.getSharedPreferences(
					AssetsDatabaseManager.class.toString(),
					Context.MODE_PRIVATE);
			boolean isFirstOpen = dbPreferences.getBoolean(databaseFilename, false);
			// Deleting the file forces a fresh copy from assets, and a first open overwrites any
			// file already there.
			if (!isFirstOpen || !file.exists()) {
				File databaseFilePath = new File(databaseFilepath);
				if (!databaseFilePath.exists()) {
					if (!databaseFilePath.mkdirs()) {
						Log.i(tag, "Create \"" + databaseFilepath + "\" fail!");
						return sqliteDatabase;
					}
				}
				if (!copyAssetsToFilesystem(databaseFilename, databaseFile)) {
					Log.i(tag, String.format("Copy %s to %s fail!", databaseFilename, databaseFile));
					return sqliteDatabase;
				}
				// The flag is written only after the copy succeeds, so a failed copy is retried on
				// the next call.
				dbPreferences.edit().putBoolean(databaseFilename, true).commit();
			}
			// NO_LOCALIZED_COLLATORS without OPEN_READONLY opens the file read-write; only a
			// non-null handle is cached.
			sqliteDatabase = SQLiteDatabase.openDatabase(databaseFile, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if (sqliteDatabase != null) {
				databases.put(databaseFilename, sqliteDatabase);
			}
		}
		return sqliteDatabase;
	}
}
