/*
 * Uses the platform DownloadManager to fetch an APK into the public external "gfan/rebate" folder
 * and returns the download id. Later calls use that id to query the download or to install it.
 * install reads the local URI of the finished download and hands the file to Utils.installApk.
 */
package com.galnovio.gfan.common.util;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

@TargetApi(9)
public final class CashbackUtils {
	
	@TargetApi(9)
	public static long insertTask(Context c, String url, String title, String desc) {
		DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
		r.setTitle(title);
		r.setShowRunningNotification(true);
		r.setVisibleInDownloadsUi(true);
		r.setDescription(desc);
		r.setMimeType("application/vnd.android.package-archive");
		// File.getName keeps only the last path segment, so a title "a/b" saves as "b.apk".
		r.setDestinationInExternalPublicDir("/gfan/rebate",
				new File(title + ".apk").getName());
		
		return ((DownloadManager) c
				.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(r);
	}
	
	@TargetApi(9)
	public static Cursor queryWithId(Context c, long... ids) {
		return ((DownloadManager) c
				.getSystemService(Context.DOWNLOAD_SERVICE))
				.query(new DownloadManager.Query().setFilterById(ids));
	}
	
	@TargetApi(9)
	public static void install(Context c, long id) {
		DownloadManager dm = (DownloadManager) c
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = dm
				.query(new DownloadManager.Query().setFilterById(id));

		try {
			// With no row for the id, nothing is installed. The cursor is closed either way.
			if (cursor.moveToFirst()) {
				String path = Uri.parse(cursor.getString(cursor
						.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
						.getPath();

				Utils.D("install path > " + path);

				Utils.installApk(c, new File(path));
			}
		} finally {
			cursor.close();
		}
	}
}
