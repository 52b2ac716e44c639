/*
 * Runs the launch screen: initViews clears the current user and push token, records network state,
 * display metrics and status bar height, sets chat SDK notification options, and registers a
 * receiver for a login-status broadcast. Whichever comes first, that broadcast or the timer that
 * setupView posts for 2300 ms, starts doLogin. The shared hadgetReciver flag keeps the other one
 * from acting. doLogin auto-logs in with stored credentials when it can, then toMain waits out the
 * rest of the 2-second display and opens MyMainActivity. The class can also post system
 * notifications for push messages held by the app.
 */
package com.zalrevan.sisa.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.easemob.applib.controller.HXSDKHelper;
import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.reciver.PushReciver;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.LogUtils;
import com.zalrevan.sisa.util.PasswordUtil;
import com.zalrevan.sisa.util.StringUtil;

import java.util.List;

public class SplashActivity extends BaseActivity {

	//设置停留2秒
	private static final int SPLASH_DISPLAY_LENGHT = 2000;
	/**
	 * Created and registered in initViews, unregistered in onDestroy.
	 */
	private MyLoginReciver receiver;
	/**
	 * Set by whichever of the broadcast or the delayed timer runs first, so doLogin and toMain run
	 * from only one of them.
	 */
	private boolean hadgetReciver = false;//设置默认没收到广播
	/**
	 * Set in initViews. False below Ice Cream Sandwich, where the timer does nothing and a
	 * broadcast with status true only leads to toMain with a message.
	 */
	private Boolean supportState;
	private NotificationManager manager;

	@Override
	public int getLayoutId() {
		return R.layout.activity_splash;
	}

	@Override
	public void initViews() {
		initSettings();
		receiver = new MyLoginReciver();
		// Starts each launch logged out with an empty push token; the token is filled in only on
		// the timer path.
		MyApp.getInstance().setUser(null);
		HttpBase.push_token = "";
		// Reads connectivity once here; doLogin uses the stored flag and does not check again.
		checkNetWork();
		// Metrics are measured only once per process; later launches reuse the stored object.
		if (MyApp.getInstance().getMetrics() == null) {
			//初始化手机头部分辨率高度及其他信息
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			MyApp.getInstance().setMetrics(metrics);
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			supportState = false;
			DialogUtil.createMessageDialog(context, "抱歉",
					"您的设备安卓版本过低，"
							+ "不能支持该应用正常运行！", "确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		} else {
			supportState = true;

		}
		//获取状态栏高度
		MyApp.getInstance().setStatusBarHeight(getStatusBarHeight());

		//注册广播
		registerReceiver(receiver, new IntentFilter("com.zalrevan.sisa.ui.SplashActivity.MyLoginReciver"));
	}

	private void initSettings() {
		//设置全屏
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The "info" entry is cleared once the installed version has reached the stored
		// versionCode. For example, stored 5 and app 6 clears it, while stored 7 and app 6 keeps
		// it.
		SharedPreferences sharedPreferences = getSharedPreferences("update_info", MODE_PRIVATE);
		int version_code = sharedPreferences.getInt("versionCode", 0);
		if (MyApp.getInstance().getVersionCode() >= version_code) {
			sharedPreferences.edit().putString("info", "").commit();
		}
		HXSDKHelper.getInstance().getModel().setSettingMsgSound(false);
		HXSDKHelper.getInstance().getModel().setSettingMsgVibrate(false);

		// Defaults to true, so notifications stay on until the user turns them off under
		// "ReceiveNotify".
		boolean isMSGNotify = this.getSharedPreferences("Settings", MODE_PRIVATE)
                    .getBoolean("ReceiveNotify", true);
		HXSDKHelper.getInstance().getModel().setSettingMsgNotification(isMSGNotify);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void setupView(Bundle savedInstanceState) {
		//保持两秒后程序转入新的Activity
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (supportState) {
					if (!hadgetReciver) {
						hadgetReciver = true;
						LogUtils.e("SplashActivity", "推送的服务没有启动");
						LogUtils.e("应用", "RID:" + JPushInterface.getRegistrationID(getApplicationContext()) + "  UDID:" + JPushInterface.getUdid(getApplicationContext()));
						// When a registration ID is present it is sent as the push token;
						// otherwise login goes ahead with the empty token set in initViews.
						if (JPushInterface.getRegistrationID(getApplicationContext()) != null) {
							HttpBase.push_token = JPushInterface.getRegistrationID(getApplicationContext());
							doLogin();
						} else {
							doLogin();
						}
					}
				}
			}
		}, SPLASH_DISPLAY_LENGHT + 300);

	}


	//获取状态栏高度
	public int getStatusBarHeight() {
		// Returns 0 when the platform has no "status_bar_height" dimension.
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Auto-login happens only when the network flag is set and the stored account looks like an
	 * email or phone number. Every branch ends in toMain, with a toast text on failure or when
	 * offline.
	 */
	private void doLogin() {
		if (MyApp.getInstance().isNetWorkEnable()) {
			SharedPreferences sharedPreferences = getSharedPreferences("Account", Context.MODE_PRIVATE);
			String account_str = sharedPreferences.getString("Email", "");
			// The stored password is decoded here and then sent to Login as an MD5 hash.
			String password_str = PasswordUtil.getUnEncryptedPassword(sharedPreferences.getString("Password", ""));
			LogUtils.d("Splash", account_str);
			if (StringUtil.isEmail(account_str) || StringUtil.isPhone(account_str)) {
				// Taken before the request so that the request time counts toward the 2-second
				// splash.
				final long startTime = System.currentTimeMillis();
				HttpUtil http = new HttpUtil(context);
				LogUtils.e("开始", HttpBase.push_token + "   " + account_str);
				http.Login(account_str, PasswordUtil.getMD5(password_str), HttpBase.push_token, new HttpListener.OnSimpleConnectListener() {
					@Override
					public void OnSuccess() {
						toMain(null, startTime);
					}

					@Override
					public void OnFailure(HttpBase.ErrorCode reason) {
						toMain("自动登陆失败", startTime);
					}
				});
			} else {
				LogUtils.i(getClass().getName(), "doLogin---toMain");
				toMain(null, System.currentTimeMillis());
			}
		} else {
			toMain("网络不给力，请检查网络连接！", System.currentTimeMillis());
		}
	}

	private void toMain(final String message, final long startTime) {
		// Remaining splash time is 2000 ms minus the time since startTime. For example, a login
		// that takes 800 ms leaves 1200 ms. Callers that pass 100 as startTime get a large
		// negative value, so they go on at once.
		long delayedTime = SPLASH_DISPLAY_LENGHT - System.currentTimeMillis() + startTime;
		if (delayedTime < 0) {
			delayedTime = 0; //有时候内部的消耗时间可能会超过在刚才设定的保持时间
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (message != null)
					showToast(message);
				// Passes the NewMessage flag this activity was launched with through to the main
				// screen.
				boolean newmessage = getIntent().getBooleanExtra("NewMessage", false);
				Intent intent = new Intent(context, MyMainActivity.class);
				intent.putExtra("NewMessage", newmessage);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				// Finishing removes the splash from the back stack, so Back in the main screen
				// does not return here.
				finish();
				LogUtils.i(getClass().getName(), "startActivity---MyMainActivity");
			}
		}, delayedTime);
	}

	private void checkNetWork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			MyApp.getInstance().setNetWorkEnable(true);
		} else {
			MyApp.getInstance().setNetWorkEnable(false);
		}
	}


	/**
	 * Posts one notification per pending push message held by the app, and does nothing when that
	 * list is null.
	 */
	protected void sendNotification() {
		List<PushReciver.PushMessage> list = MyApp.getInstance().getPushMessage();
		if (list != null) {
			for (PushReciver.PushMessage m : list) {
				showNotification(m);
			}
		}
	}

	private void showNotification(PushReciver.PushMessage message) {
		// The manager is fetched lazily and cached for later notifications.
		if (manager == null) {
			manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Intent intent = new Intent(context, StartServiceActivity.class);
		intent.putExtra("schedule_id", message.getSchedule_id());
		intent.putExtra("pushmessage", message);
		// The schedule id is both the PendingIntent request code and the notification id. A second
		// message for the same schedule replaces the first, and FLAG_UPDATE_CURRENT refreshes its
		// extras.
		PendingIntent pi = PendingIntent.getActivity(context, message.getSchedule_id(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setContentTitle("Sisa")
				.setContentText(message.getMessage_content())
				.setDefaults(Notification.DEFAULT_ALL) // requires VIBRATE permission
				.setSmallIcon(R.drawable.logo) //状态栏上的图标
				.setTicker("提示")//这个是在收到通知时在状态栏显示的通知内容
				.setContentIntent(pi)
				.build();
		manager.notify(message.getSchedule_id(), notification);
	}

	public class MyLoginReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignored once the timer has already taken the login path.
			if (!hadgetReciver) {
				hadgetReciver = true;
				boolean status = intent.getBooleanExtra("status", false);
				if (status) {
					if (supportState) {
						doLogin();
					} else {
						toMain("您的手机不与本软件存在兼容问题", 100);
					}
				} else {
					toMain("推送绑定失败！请重新登陆！", 100);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initViews.
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
