package com.galnovio.gfan.common.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galnovio.gfan.common.service.AlarmNotificationService;

/**
 * Arms and cancels the alarms of the background work: the push alarm is a broadcast to
 * AppPushReceiver (handled by its default branch), the other alarms start
 * AlarmNotificationService with one of its actions.
 */
public class AlarmManageUtils {

    /** Action of the push alarm; AppPushReceiver handles it in its default branch. */
    public static final String ACTION_PUSH_ALARM = "com.galnovio.gfan.push.alarm";

    private static final long PUSH_INTERVAL = AlarmManager.INTERVAL_HALF_DAY;

    /** Login rules of the "come back" reminder, each with its days without login. */
    public enum PushRules {
        NOLOGIN_NEW_USER_3_DAY(3), NOLOGIN_SILENCE_USER_7_DAY(7);

        public final int days;

        PushRules(int days) {
            this.days = days;
        }
    }

    /**
     * Arms the push alarm: now when immediately is set, otherwise one push interval from now.
     */
    public static void notifyPushService(Context context, boolean immediately) {
        long delay = immediately ? 0 : PUSH_INTERVAL;
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
                getPushIntent(context));
    }

    /**
     * Arms the reminder for a user who has not logged in for the rule's days; once that time has
     * passed, it falls due again every such period.
     */
    public static void notifyCallbackService(Context context, PushRules rule,
            long millisSinceLastLogin) {
        long period = rule.days * AlarmManager.INTERVAL_DAY;
        long delay = period - millisSinceLastLogin % period;
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
                getServiceIntent(context, AlarmNotificationService.ALARM_ACTION_ENABLED_APP, 0));
    }

    /**
     * Cancels the pending push and reminder alarms.
     */
    public static void cancelPushService(Context context) {
        AlarmManager am = getAlarmManager(context);
        PendingIntent push = getPushIntent(context);
        am.cancel(push);
        push.cancel();
        PendingIntent callback = getServiceIntent(context,
                AlarmNotificationService.ALARM_ACTION_ENABLED_APP, 0);
        am.cancel(callback);
        callback.cancel();
    }

    /**
     * Arms the repeating alarm of a periodic AlarmNotificationService action, from now on. Without
     * reschedule an alarm that is already armed is kept. Other actions are left alone.
     */
    static void startServiceAlarm(Context context, String action, boolean reschedule) {
        long interval;
        if (AlarmNotificationService.ALARM_ACTION_CHECK_UPDATE.equals(action)
                || AlarmNotificationService.ALARM_ACTION_ENABLED_FLOAT_CACHE.equals(action)) {
            interval = AlarmManager.INTERVAL_DAY;
        } else if (AlarmNotificationService.ALARM_ACTION_DOWNLOAD_UPDATE.equals(action)) {
            interval = AlarmManager.INTERVAL_HALF_DAY;
        } else {
            return;
        }
        if (!reschedule && getServiceIntent(context, action, PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + interval, interval, getServiceIntent(context, action, 0));
    }

    private static PendingIntent getServiceIntent(Context context, String action, int flags) {
        Intent intent = new Intent(context, AlarmNotificationService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, 0, intent,
                flags | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getPushIntent(Context context) {
        Intent intent = new Intent(context, AppPushReceiver.class);
        intent.setAction(ACTION_PUSH_ALARM);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
