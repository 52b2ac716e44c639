/*
 * Stand-in for the Easemob demo helper com.easemob.chatuidemo.DemoHXSDKHelper, which MyApp
 * creates: the chat account of the user, logout, and the app's context for the notifier.
 */
package com.easemob.chatuidemo;

import android.app.Activity;
import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.applib.controller.HXSDKHelper;

public class DemoHXSDKHelper extends HXSDKHelper {

	private String hxId;
	private String password;

	/** No chat server to set up; the notifier gets the app's context. */
	public void onInit(Context context) {
		getNotifier().init(context);
	}

	public String getHXId() {
		return hxId;
	}

	public void setHXId(String hxId) {
		this.hxId = hxId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Ends the chat session: forgets the password and says so to the caller. */
	public void logout(boolean unbindDeviceToken, EMCallBack callback) {
		password = null;
		callback.onSuccess();
	}

	/** The notifier does not ask which screens show, so they need not be known. */
	public void pushActivity(Activity activity) {
	}

	public void popActivity(Activity activity) {
	}
}
