/*
 * Stand-in for the Easemob UI helper's settings model (whether a new chat message sounds,
 * vibrates and shows a notification): no message ever comes, so the settings are not kept.
 */
package com.easemob.applib.controller;

public class HXSDKModel {

	public void setSettingMsgSound(boolean on) {
	}

	public void setSettingMsgVibrate(boolean on) {
	}

	public void setSettingMsgNotification(boolean on) {
	}
}
