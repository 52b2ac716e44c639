/*
 * Application subclass that turns on multidex, starts the push, chat, share and crash SDKs once
 * per process, and then serves as a process-wide holder for session state: the current user,
 * screen metrics, network flag, push messages, notification preference and unpaid order id.
 * onCreate fills the static appInstance and applicationContext, so getInstance and
 * applicationContext are null until onCreate has run. Chat credentials are not stored here; they
 * are read from and written to the static hxSDKHelper, and logout clears both that helper's
 * session and the cached user.
 */
package com.zalrevan.sisa.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.easemob.EMCallBack;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.reciver.PushReciver;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.LogUtils;
import com.pgyersdk.crash.PgyCrashManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyApp extends MultiDexApplication {
	
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate runs, so classes packed outside the
        // main dex can be loaded during startup.
        MultiDex.install(this);
    }
	
	/**
	 * Assigned in onCreate; any caller that runs before that gets null.
	 */
	private static MyApp appInstance = null;
	
	private static MyApp getInStance() {
		return appInstance;
	}
	
	public static MyApp getInstance() {
		return appInstance;
	}
	
	/**
	 * 屏幕信息类
	 */
	private DisplayMetrics metrics = null;

	private User user;

	/**
	 * Stays 0 until setStatusBarHeight is called.
	 */
	private int StatusBarHeight = 0;
	// 推送的信息
	public List<PushReciver.PushMessage> messages;

	public DisplayMetrics getMetrics() {
		return metrics;
	}

	public void setMetrics(DisplayMetrics metrics) {
		this.metrics = metrics;
	}

	private boolean netWorkEnable;

	public boolean isNetWorkEnable() {
		return netWorkEnable;
	}

	public void setNetWorkEnable(boolean netWorkEnable) {
		this.netWorkEnable = netWorkEnable;
	}

	public List<PushReciver.PushMessage> getPushMessage() {
		return messages;
	}

	public void setPushMessage(List<PushReciver.PushMessage> messages) {
		this.messages = messages;
	}

	public int getStatusBarHeight() {
		return StatusBarHeight;
	}

	public void setStatusBarHeight(int statusBarHeight) {
		StatusBarHeight = statusBarHeight;
	}


	public User getCurrentUser() {
		return user;
	}


	public void setUser(User user) {
		this.user = user;
	}

	/** 环信 **/

	public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();

	/**
	 * Set to this instance in onCreate and passed to the chat and share SDK initializers.
	 */
	public static Context applicationContext;

	public static String currentUserNick = "";

	public final String PREF_USERNAME = "username";

	public String getUserName() {
		return hxSDKHelper.getHXId();
	}
	
	
	public String getPassword() {
		return hxSDKHelper.getPassword();
	}

	public void setUserName(String username) {
		hxSDKHelper.setHXId(username);
	}
	
	public void setPassword(String pwd) {
		hxSDKHelper.setPassword(pwd);
	}

	/**
	 * The cached user is cleared right after the helper call returns, without waiting for
	 * emCallBack, so getCurrentUser is null even if the chat logout later fails.
	 */
	public void logout(boolean isGCM, final EMCallBack emCallBack) {
		hxSDKHelper.logout(isGCM, emCallBack);
		user = null;
	}
	
	/**
	 * -1 means no unpaid order id has been recorded yet.
	 */
	private int  unPaidId = -1;
	
	/**
	 * The default of true is replaced in onCreate by the stored "ReceiveNotify" setting.
	 */
	private boolean isEnablePush = true;

	@Override
	public void onCreate() {
		super.onCreate();
		/** 激活jPush **/
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		JPushInterface.resumePush(getApplicationContext());
		LogUtils.e("application", HttpBase.push_token + "测试");
		if (JPushInterface.isPushStopped(this)) {
			JPushInterface.resumePush(this);
		}
		LogUtils.e("应用",  "RID:" + JPushInterface.getRegistrationID(this) + "  UDID:"+JPushInterface.getUdid(this));
		// The HTTP layer can read the push registration id from this static field.
		HttpBase.push_token = JPushInterface.getRegistrationID(getApplicationContext());
		// Assigned only after the push SDK calls, so any code those calls reach that uses
		// getInstance sees null.
		appInstance = this;
		
		
		applicationContext = this;
		
		hxSDKHelper.onInit(applicationContext);
		
		ShareSDK.initSDK(applicationContext);
		/** 蒲 公英 **/
		PgyCrashManager.register(this);
		
		// Creates the app's external storage folder if it is absent; the result of mkdirs is not
		// checked.
		File file = new File(MyConfig.FILE_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		
		// Each process starts with an empty push message list, replacing any list set earlier.
		messages = new ArrayList<PushReciver.PushMessage>();
		
		SharedPreferences msettings = getSharedPreferences(MyConfig.SHARED_SETTINGS, Context.MODE_PRIVATE);
		// A missing "ReceiveNotify" key in the Settings file counts as enabled.
		isEnablePush = msettings.getBoolean("ReceiveNotify", true);
		
	}

	/**
	 * 获取版本号
	 * 
	 * @return 当前应用的版本号
	 */
	public int getVersionCode() {
		// If the package lookup fails, 0 is returned.
		int ret = 0;
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			ret = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 获取版本名称
	 * 
	 * @return 当前应用的版本名称
	 */
	public String getVersionName() {
		// If the package lookup fails, an empty string is returned.
		String versionName = "";
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	
	public boolean isEnablePush() {
		return isEnablePush;
	}

	public void setEnablePush(boolean isEnablePush) {
		this.isEnablePush = isEnablePush;
	}


	public int getUnPaidId() {
		return unPaidId;
	}

	public void setUnPaidId(int unPaidId) {
		this.unPaidId = unPaidId;
	}

}
