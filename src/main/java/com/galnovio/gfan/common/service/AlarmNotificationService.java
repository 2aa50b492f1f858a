/*
 * Service started by alarm intents whose action selects one job: checking for client and app
 * updates, downloading app updates in the background, posting a reminder notification, or clearing
 * the float window cache flag. After handling an action it passes the same action to
 * Utils.startAlarm. Network results come back through the ApiRequestListener callbacks. Type 13
 * carries client update info, type 14 triggers the update-count notification, and type 12 carries
 * a download URL that is enqueued with the DownloadManager. startDownload and onSuccess share
 * mDownloadExtraInfo, keyed by product id, so the info stored before a URL request is found again
 * when the URL arrives.
 */
package com.galnovio.gfan.common.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.common.vo.DownloadItem;
import com.galnovio.gfan.common.vo.UpdateInfo;
import com.galnovio.gfan.common.vo.UpgradeInfo;
import com.galnovio.gfan.ui.activity.HomeActivity;
import com.galnovio.gfan.ui.widget.FloatWindowRecommandView;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 功能: 消息通知的Service,用来处理老的消息通知
 */
public class AlarmNotificationService extends Service implements ApiAsyncTask.ApiRequestListener {

    private static final String TAG = AlarmNotificationService.class.getName();

    /**
     * Intent actions dispatched in onStart.
     */
    public static final String ALARM_ACTION_CHECK_UPDATE = "action_check_update";

    public static final String ALARM_ACTION_DOWNLOAD_UPDATE = "action_download_update";
    
    public static final String ALARM_ACTION_ENABLED_APP = "action_enabled_app";
    
    public static final String ALARM_ACTION_ENABLED_FLOAT_CACHE = "action_enabled_float_cache";

    private Session mSession;
    
    /**
     * Filled by startDownload before it requests a URL and read back in onSuccess; guarded by
     * synchronizing on the map itself.
     */
    protected HashMap<String, UpgradeInfo> mDownloadExtraInfo;// 记录正在下载的更新的应用的信息
    
    /**
     * Battery percentage. It is written by the battery receiver and read by the download worker
     * thread, hence volatile. It stays -1 until a valid reading arrives.
     */
    volatile int level = -1;// default : current not know battery.

    @Override
    public boolean getCache() {
        // Answers false for every request this listener makes.
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no interface; the service is used only through start intents.
        Log.i(TAG, "NotificationService onBind");
        return null;
    }
    
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering usually delivers the last known
     * value at once.
     */
    private void batteryLevel() {
        BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters on the first delivery so that only one reading is taken.
                context.unregisterReceiver(this);
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                if (rawlevel >= 0 && scale > 0) {
                    // For example, level 45 with scale 50 gives 90. Missing or invalid extras
                    // leave the old value.
                    level = (rawlevel * 100) / scale; // get the battery level
                }
            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, batteryLevelFilter);
    }
    
    
    private void downloadUpdateApp(){
        Utils.E(TAG + "  downloadUpdateApp:   level:"  + level);
        // Downloads run only on Wi-Fi with zero-update on and the battery either unknown (-1 or 0)
        // or at 30% or more. For example, 25 skips the whole batch and -1 proceeds.
        if (Utils.isWifiNetwork(AlarmNotificationService.this) && mSession.isZeroUpdate() 
                && (level <= 0 || level >= 30)) {
            int tempCount = 0;
            Set<Map.Entry<String, UpgradeInfo>> allSet = mSession.getUpdateList().entrySet();
            for (Map.Entry<String, UpgradeInfo> entity : allSet) {
                // At most three entries that startDownload answers true for are counted; a false
                // answer does not use up a slot.
                if (tempCount < 3) {
                    tempCount = startDownload(entity.getValue()) ? tempCount + 1 : tempCount;
                } else {
                    break;
                }
            } 
        }
    }
    
    private void enaBledAppNotifacation() {
        Log.i(TAG, "enaBledAppNotifacation");

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification notification = new Notification();
        notification.defaults = Notification.DEFAULT_LIGHTS;
        notification.icon = R.drawable.app_icon;
        notification.tickerText = getResources().getString(R.string.notification_enabled_app);
        notification.when = System.currentTimeMillis();

        PendingIntent pendingIntent = null;
        Intent intent = null;
        intent = new Intent("com.galnovio.gfan.enable");
        // Tapping the notification sends the com.galnovio.gfan.enable broadcast rather than
        // opening an activity.
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.notification_enabled_app_title), getResources().getString(R.string.notification_enabled_app), pendingIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The drawable id serves as the notification id, so a later notice with the same id
        // replaces this one.
        nm.notify(R.drawable.number_tab3, notification);
        
    }

    
    
    /**
     * 
     * 功能:处理老客户的软件升级
     */
    private void handleUpdate(UpdateInfo data) {
        Log.i(TAG, "handleUpdate");

        // Any failing condition, including the user setting being off, logs "no data."
        if (mSession.isNotificationUpdateApps() && null != mSession && null != data) {
            int updateLevel = data.getUpdageLevel();
            // Only update levels 1 and 2 notify; other levels return silently.
            if (2 == updateLevel || 1 == updateLevel) {
                // 有更新信息
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                Notification notification = new Notification();
                notification.defaults = Notification.DEFAULT_LIGHTS;
                notification.icon = R.drawable.app_icon;
                notification.tickerText = getResources().getString(R.string.notification_client_update);
                notification.when = System.currentTimeMillis();

                PendingIntent pendingIntent = null;
                Intent intent = null;
                intent = new Intent("com.galnovio.gfan.ota.update");
                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
                notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.notification_client_update_title), getResources().getString(R.string.notification_client_update_content), pendingIntent);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // Uses a different id from the other notices here, so it can be shown alongside
                // them.
                nm.notify(R.drawable.number_tab1, notification);
                Log.i(TAG, "通知软件更新.");
            }
        } else {
            Log.e(TAG, "no data.");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The map is created before any onStart runs, so startDownload and onSuccess can lock on
        // it.
        mDownloadExtraInfo = new HashMap<String, UpgradeInfo>();

    }
   
    
    @Override
    public void onError(int type, int status, Object datas) {
        Log.i(TAG, "method:" + type + "   statusCode:" + status);
        // Hands the failed request's type and data, along with the session, to
        // Utils.removeStarted.
        Utils.removeStarted(type, datas, mSession);
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        if (null == intent || TextUtils.isEmpty(intent.getAction())) {
            // A null or action-less intent returns early, so no alarm is passed to startAlarm in
            // that case.
            return;
        }

        String action = intent.getAction();
        // The session is set here and not in onCreate; the callbacks and download helpers rely on
        // this assignment.
        mSession = Session.get(getApplicationContext());
        if (ALARM_ACTION_CHECK_UPDATE.equals(action)) {
            mSession.getInstalledAppsInfoReset();
            MarketAPI.checkUpdate(getApplicationContext(), this);
            // Both replies arrive later at onSuccess or onError on this service.
            MarketAPI.checkUpgrade(getApplicationContext(), this);   
        } else if (ALARM_ACTION_DOWNLOAD_UPDATE.equals(action)) {
            // The receiver is registered first, and the worker waits one second so the reading can
            // arrive. If it does not, level stays -1, which still passes the battery test.
            batteryLevel();//get the battery level
            // 稍候再下载，以便先取得电量
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Thread.sleep(1000);
                    }catch (Exception e){
                        
                    }
                    downloadUpdateApp();
                }
            }).start();
        }else if(ALARM_ACTION_ENABLED_APP.equals(action)){
            enaBledAppNotifacation();
        }else if(ALARM_ACTION_ENABLED_FLOAT_CACHE.equals(action)){
            mSession.setFloatWindowCache(false);
        }
        
        Log.i(TAG, "Notification service onStart()" + action);
        
        // Reached for every non-empty action, including ones not matched above.
        Utils.startAlarm(getApplicationContext(), action);
    }
    
    /**
     * 
     * 功能:显示检查更新后的通知信息
     */
    protected void checkUpdateAppsNotification(){
        Log.i(TAG, "checkUpdateAppsNotification");
        // Runs on a worker thread started from onSuccess for type 14.
        if (mSession.isNotificationUpdateApps() && mSession.getUpgradeNumber() > 0) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Notification notification = new Notification();
            notification.defaults = Notification.DEFAULT_LIGHTS;
            notification.icon = R.drawable.app_icon;
            notification.tickerText = getString(R.string.notification_update_info, mSession.getUpgradeNumber());
            notification.when = System.currentTimeMillis();

            PendingIntent pendingIntent = null;
            Intent intent = null;
            intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(this, HomeActivity.class);
            intent.putExtra(FloatWindowRecommandView.FLOAT_NAVIGATION, 2917);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            // extras are current.
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            StringBuilder sBuilder = new StringBuilder();
            Enumeration<UpgradeInfo> updateElements = mSession.getUpdateList().elements();
            while (updateElements.hasMoreElements()) {
                UpgradeInfo upgradeInfo = updateElements.nextElement();
                // Names are joined with "、"; the setLatestEventInfo call cuts text after the last
                // separator, turning "A、B、" into "A、B".
                sBuilder.append(upgradeInfo.name).append("、");
            }
            notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notification_update_info, mSession.getUpgradeNumber()), sBuilder.toString().substring(0, sBuilder.toString().lastIndexOf("、")), pendingIntent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The id differs from the other notices, so this one is replaced only by a later
            // update-count notice.
            nm.notify(R.drawable.notification_icon, notification);
        }
    }

    /**
     * @see ApiAsyncTask.ApiRequestListener#onSuccess(int, Object)
     */
    @Override
    public void onSuccess(int type, Object data) {
        if (type == 13) {
            handleUpdate((UpdateInfo) data);
        }else if(type == 14){
            new Thread() {
                @Override
                public void run() {
                    checkUpdateAppsNotification();
                }
            }.start();
        }else if (type == 12) {
            // For type 12, the UpgradeInfo stored by startDownload under the product id supplies
            // the title and icon.
            DownloadItem item = (DownloadItem) data;
            UpgradeInfo appInfo;
            // startDownload writes this map from the download worker thread, so reads are
            // synchronized too.
            synchronized (mDownloadExtraInfo) {
                appInfo = mDownloadExtraInfo.get(item.pId);
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.url));
            request.setTitle(appInfo.name);
            request.setPackageName(item.packageName);
            request.setDownload_type(1);
            request.setIconUrl(appInfo.pkgName);
            request.setSourceType(DownloadManager.Impl.SOURCE_MARKET);
            request.setMD5(item.fileMD5);
            // The download manager is taken from a fresh Session.get call rather than mSession.
            Session.get(this).getDownloadManager().enqueue(this, request, null);
        }
    }
    
    /**
     * 下载单个apk
     */
    private boolean startDownload(UpgradeInfo appInfo) {

        if (!Utils.isNetworkAvailable(this)) {
            // With no network, nothing is started but true is still returned, so the slot is used
            // up.
            return true;
        } else if (mSession.addDownload(appInfo.pkgName)) {
            synchronized (mDownloadExtraInfo) {
                mDownloadExtraInfo.put(appInfo.pid, appInfo);
            }
            MarketAPI.getDownloadUrl(appInfo.pkgName, AlarmNotificationService.this, AlarmNotificationService.this, appInfo.pid, appInfo.sourceType);
            return true;
        } else if (mSession.getDownloadingList() != null && mSession.getDownloadingList().containsKey(appInfo.pkgName)) {
            DownloadInfo info = mSession.getDownloadingList().get(appInfo.pkgName);
            // A download already in the list is resumed when it is paused and its control shows
            // pausing, or when it is pending and its control does not.
            if (DownloadManager.Impl.isStatusPaused(info.mStatus) && DownloadManager.Impl.isStatusPauseing(info.mControl)) {
                mSession.getDownloadManager().resumeDownloadAutoUpdate(info.id);
                return true;
            } else if (DownloadManager.Impl.isStatusPending(info.mStatus) && !DownloadManager.Impl.isStatusPauseing(info.mControl)) {
                mSession.getDownloadManager().resumeDownloadAutoUpdate(info.id);
                return true;
            }
        }

        // Other states, such as an active download, return false and leave the slot free.
        return false;
    }
    
}
