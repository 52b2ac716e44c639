/*
 * Stand-in for the Easemob UI helper's settings model: whether a new chat message sounds,
 * vibrates and shows a notification. The notifier reads the last; the others are only kept.
 */
package com.easemob.applib.controller;

public class HXSDKModel {

	private boolean msgSound = true;
	private boolean msgVibrate = true;
	private boolean msgNotification = true;

	public void setSettingMsgSound(boolean on) {
		msgSound = on;
	}

	public void setSettingMsgVibrate(boolean on) {
		msgVibrate = on;
	}

	public void setSettingMsgNotification(boolean on) {
		msgNotification = on;
	}

	public boolean getSettingMsgNotification() {
		return msgNotification;
	}
}
