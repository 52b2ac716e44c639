/*
 * Stand-in for the Easemob UI helper's notifier, which tells the user of a new chat message: while
 * the model's notification setting is on, a plain Android notification (the app's name and icon,
 * "收到一条新消息"); a newer one takes the place of the last.
 */
package com.easemob.applib.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.easemob.chat.EMMessage;

public class HXNotifier {

	private static final int NOTIFY_ID = 341;

	private Context appContext;

	/** The helper's onInit gives the app's context. */
	public void init(Context context) {
		appContext = context;
	}

	public void onNewMsg(EMMessage message) {
		if (!HXSDKHelper.getInstance().getModel().getSettingMsgNotification()) {
			return;
		}
		Notification notification = new Notification.Builder(appContext)
				.setSmallIcon(appContext.getApplicationInfo().icon)
				.setContentTitle(appContext.getPackageManager().getApplicationLabel(appContext.getApplicationInfo()))
				.setContentText("收到一条新消息")
				.build();
		((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID, notification);
	}
}
