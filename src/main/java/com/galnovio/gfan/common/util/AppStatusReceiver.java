/*
 * Keeps the shared Session in step with package broadcasts about removed, replaced and added apps.
 * On removal it drops the package from the installed, upgradable and white-list records, installs
 * any APK queued for it in mNotSameApps, and starts AppStatusService to look for leftover folders.
 * On replacement it reacts only to the market's own package. On addition it records the install,
 * tells the download manager, can delete the downloaded files and may white-list games.
 */
package com.galnovio.gfan.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.network.MarketAPI;

import java.io.File;

public class AppStatusReceiver extends BroadcastReceiver {

    private static final String TAG = AppStatusReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The package name is the scheme-specific part of the data URI, so
        // "package:com.example.app" yields "com.example.app".
        String packageName = intent.getData().getSchemeSpecificPart();
        Session session = Session.get(context);
        Utils.E(TAG + "   action:" + action + "   packageName:" + packageName);
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // 设备上的已经安装好的应用
            session.removeInstalledApp(packageName);
            // 通知下载Manager应用已卸载
            session.getDownloadManager().completeInstallation(packageName, false);
            DBUtils.removeUpgradable(context, session, packageName);
            // mNotSameApps maps a package name to an APK path; the queued APK is installed once
            // its old package is gone, and the entry is removed so a later removal does not
            // install it again.
            if (session.mNotSameApps.containsKey(packageName)) {
                String filePath = session.mNotSameApps.get(packageName);
                File file = new File(filePath);
                Utils.installApk(context, file);
                session.mNotSameApps.remove(packageName);
            }
            // AppStatusService reads this "packageName" extra and queries the market file database
            // for folders recorded under that package.
            if (!TextUtils.isEmpty(packageName)) {
                Intent remove = new Intent(context, AppStatusService.class);
                remove.putExtra("packageName", packageName);
                context.startService(remove);
            }
            session.removeWhiteList(packageName);
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {

            // Only an update of the market's own package resets the two flags; replacements of
            // other packages fall through with no effect.
            if ("com.galnovio.gfan".equals(packageName)) {
                Utils.E(TAG + "Intent.ACTION_PACKAGE_REPLACED.equals(action)");
                session.setFirstLogin(true);
                session.setFirstSpeed(true);
            }

        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // The file-sharing package only triggers an event report; it is not added to the
            // installed set nor passed to the download manager.
            if ("com.gfan.filesharing".equals(packageName)) {
                MarketAPI.ClientEventReport(context, 7002, 2618, null);
            } else {
                // 把应用添加到已经安装应用的集合里
                session.addInstalledApp(packageName);
                // 通知下载Manager安装完毕
                session.getDownloadManager().completeInstallation(packageName,
                        true);
                if (session.isAutoDelete()) {
                    session.getDownloadManager().deleteInstalledFiles(packageName);
                }
            }
            // 游戏应用自动加入白名单
            if (Utils.isGameStart(context, packageName)
                    && session.isGameAutoIntoWhiteList()) {
                session.addWhiteList(packageName);
            }
        }
    }
}
