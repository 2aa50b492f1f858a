/*
 * Routes notification and alarm broadcasts by their action string. Update and download clicks open
 * AppManagerActivity with a manager.key value, and a campaign broadcast cancels one download
 * notification. The enable and OTA actions bring HomeActivity to the front with a FLOAT_NAVIGATION
 * value. Any other action, including none at all, re-arms the recommendation and no-login push
 * alarms through AlarmManageUtils and starts the float window. Whichever branch runs,
 * FloatWindowManager.destroyFloatWindow is called last.
 */
package com.galnovio.gfan.common.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.vo.DownloadInfo;
import com.galnovio.gfan.ui.FloatWindowManager;
import com.galnovio.gfan.ui.activity.AppManagerActivity;
import com.galnovio.gfan.ui.activity.HomeActivity;
import com.galnovio.gfan.ui.widget.FloatWindowRecommandView;

/**
 * 接收应用推送的提醒
 * 
 */
public class AppPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Session session = Session.get(context);
        String action = intent.getAction();
        // Calling equals on the constant keeps a broadcast with no action from throwing; such a
        // broadcast falls through to the final branch.
        if ("com.galnovio.gfan.update.intent".equals(action)) {// 升级点击转向到升级列表中去
            Bundle notice = new Bundle();
            // The manager.key value, 2 here and 0 in the download branch, is the only difference
            // between these two launches.
            notice.putInt("manager.key", 2);
            Intent managerIntent = new Intent(context, AppManagerActivity.class);
            // A receiver's context is not an activity, so Android requires FLAG_ACTIVITY_NEW_TASK
            // to start an activity from it.
            managerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            managerIntent.putExtras(notice);
            context.startActivity(managerIntent);
        }else if("com.galnovio.gfan.download.intent".equals(action)){//点击应用跳转到下载管理
            Bundle notice = new Bundle();
            notice.putInt("manager.key", 0);
            Intent managerIntent = new Intent(context, AppManagerActivity.class);
            managerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            managerIntent.putExtras(notice);
            context.startActivity(managerIntent);
        } else if ("com.galnovio.campaign.receiver".equals(action)) {
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            DownloadInfo info = (DownloadInfo) intent
                    .getSerializableExtra("com.galnovio.gfan.DownloadInfo");
            // info可能为空
            if (info != null) {
                // The notification id is the download id times five, cast to int; a download with
                // id 7 cancels notification 35.
                manager.cancel((int)(info.id * 5));
            }
        } else if ("com.galnovio.gfan.enable".equals(action)) {//开启浮动窗口通知
            Intent enableIntent = new Intent();
            enableIntent.setAction(Intent.ACTION_MAIN);
            enableIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            enableIntent.setClass(context, HomeActivity.class);
            // 2916 here and 2918 in the OTA branch are the only values that differ between the two
            // HomeActivity launches.
            enableIntent.putExtra(FloatWindowRecommandView.FLOAT_NAVIGATION, 2916);
            // CLEAR_TOP with NEW_TASK closes activities above an existing HomeActivity in its
            // task, so the intent reaches that instance rather than stacking another on top.
            enableIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(enableIntent);
        }else if("com.galnovio.gfan.ota.update".equals(action)){//跳转到OTA页面
            Intent otaIntent = new Intent();
            otaIntent.setAction(Intent.ACTION_MAIN);
            otaIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            otaIntent.setClass(context, HomeActivity.class);
            otaIntent.putExtra(FloatWindowRecommandView.FLOAT_NAVIGATION, 2918);
            otaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(otaIntent);
        } else {
            // 推荐通知
            if (session.isNotificationRecommendApps()) {
                AlarmManageUtils.notifyPushService(context, false);
            }
            // 重新设置超次推送的信息
            resetPushInformation(session.getUserLastLoginTime(), session.isSecondLogin(), context);
            Utils.startFloatWindow(context, false);
        }
        
        // Runs after every branch, so each broadcast also tears down the float window, even right
        // after startFloatWindow in the final branch.
        FloatWindowManager.destroyFloatWindow(context);
    }


    /**
     * 重新设置超次推送的信息
     * 
     * @param isSecondLogin true:沉默用户，false：新用户
     */
    private void resetPushInformation(long lastLoginTime, boolean isSecondLogin, Context context) {
        // 设置超次推送
        long millis = System.currentTimeMillis() - lastLoginTime;
        // A last-login time later than the current clock gives a negative interval, and then no
        // alarm is scheduled.
        if (millis < 0) {
            return;
        }
        // isSecondLogin picks the rule: false schedules the three-day new-user rule, true the
        // seven-day silent-user rule; both get the elapsed interval, so a login two days ago
        // passes 172800000 ms.
        if (!isSecondLogin) {
            // 3天未登陆的新用户
            AlarmManageUtils.notifyCallbackService(context,
                    AlarmManageUtils.PushRules.NOLOGIN_NEW_USER_3_DAY, millis);
        } else {
            // 7天未登陆的沉默用户
            AlarmManageUtils.notifyCallbackService(context,
                    AlarmManageUtils.PushRules.NOLOGIN_SILENCE_USER_7_DAY, millis);
        }
    }
}
