/*
 * Pauses downloads that are still in progress when a connectivity broadcast finds the device on
 * mobile data rather than Wi-Fi. It reads the shared downloading list and download manager from
 * the Session and calls pauseDownload for each entry whose progress level is in range.
 */
package com.galnovio.gfan.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.vo.DownloadInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnChangeReceiver extends BroadcastReceiver {
    private final static String TAG = ConnChangeReceiver.class.getSimpleName();

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive");
        // Wi-Fi is tested first, so the mobile branch runs only when isWifiNetwork is false; on
        // Wi-Fi nothing is resumed or changed.
        if (Utils.isWifiNetwork(context)) {
            Log.e(TAG, "isNetworkAvailable");
        } else if (Utils.isMobileNetwork(context)) {
            ConcurrentHashMap<String, DownloadInfo> downloadList = Session.get(context).getDownloadingList();
            DownloadManager dm = Session.get(context).getDownloadManager();
            Log.e(TAG, "   dm:" + dm + "    downloadList:" + downloadList);
            Utils.E(TAG + "   dm:" + dm + "    downloadList:" + downloadList);
            // If the session has no list or no manager yet, the broadcast pauses nothing.
            if (downloadList != null && dm != null) {
                // Iterating a ConcurrentHashMap does not throw ConcurrentModificationException if
                // download threads change entries meanwhile.
                for (Map.Entry<String, DownloadInfo> entry : downloadList.entrySet()) {
                    int level = entry.getValue().mProgressLevel;
                    Log.e(TAG, "   level:" + level);
                    Utils.E(TAG + "   level:" + level);
                    // on mobile data, pause downloads whose progress level is in [0, 9)
                    if (level >= 0 && level < 9) {
                        Log.e(TAG, "   id:" + entry.getValue().id);
                        Utils.E(TAG + "   id:" + entry.getValue().id);
                        // For example, an entry at level 5 is paused, while one at level 9 or -1
                        // keeps running.
                        dm.pauseDownload(entry.getValue().id);
                    }
                }
            }
        }
    }
}
