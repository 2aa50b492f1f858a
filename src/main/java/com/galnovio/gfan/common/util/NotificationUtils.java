package com.galnovio.gfan.common.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galnovio.gfan.R;

public class NotificationUtils {

	private static void createCommonNotification(Context context,
			CharSequence mtickerText, int mIcon, Intent intent,
			CharSequence name, CharSequence des, int id) {
		// 创建一个Notification
		Notification n = new Notification();
		n.defaults = Notification.DEFAULT_SOUND;
		n.icon = mIcon;
		n.tickerText = mtickerText;
		n.when = System.currentTimeMillis();
		PendingIntent pit = PendingIntent.getActivity(context, 0, intent, 0);
		// 设置通知的事件消息
		n.setLatestEventInfo(context, name, des, pit);
		// 在通知栏上点击此通知后自动清除此通知
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager nManager = newInstance(context);
		// 把Notification传递给NotificationManager
		nManager.notify(id, n);
	}

	public static void createCommonWrapNotification(Context context,
			CharSequence mTickerText, Class<? extends Activity> cls, CharSequence name, CharSequence des) {
		createCommonNotification(context, mTickerText, R.drawable.notification_icon,
				cls, name, des, R.drawable.notification_icon);
	}

	private static void createCommonNotification(Context context,
			CharSequence mTickerText, int mIcon,
			Class<? extends Activity> cls, CharSequence name,
			CharSequence des, int id) {
		Intent intent = new Intent(context, cls);
		createCommonNotification(context, mTickerText, mIcon, intent,
				name, des, id);
	}
	
	private static NotificationManager newInstance(Context context) {
		return (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
