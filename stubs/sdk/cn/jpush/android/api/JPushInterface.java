/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api.JPushInterface), which no registry here
 * serves. There is no push server: init gives this install a registration id (made once, kept in
 * SharedPreferences) and, a moment later as the push host does after its round trip to the
 * server, announces it to the app as a broadcast of ACTION_REGISTRATION_ID to the app's own
 * package, which the manifest receiver gets. Pushes reach the app the same way: broadcasts of
 * the ACTION_* below carrying the EXTRA_* extras.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	/** String: the registration id */
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	/** String: the JSON text sent with a message or notification */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	/** String: the text of a custom message */
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	/** int: the id of a notification */
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	/** boolean: connected to the push server or not */
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	private static final String TAG = "JPush";
	private static final String PREFS = "push_stand_in";
	private static final String KEY_ID = "registration_id";

	private static boolean debug;

	public static void setDebugMode(boolean debugMode) {
		debug = debugMode;
	}

	/** 注册本机：生成（首次），稍后广播注册ID */
	public static void init(final Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = sp.getString(KEY_ID, "");
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY_ID, id).commit();
		}
		if (debug) {
			Log.d(TAG, "registration id " + id);
		}
		String pkg = context.getPackageName();
		final Intent intent = new Intent(ACTION_REGISTRATION_ID);
		intent.setPackage(pkg);
		intent.addCategory(pkg);
		intent.putExtra(EXTRA_REGISTRATION_ID, id);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(intent);
			}
		}, 500);
	}

	/** Nothing here stops push (the app never calls stopPush), so there is nothing to resume. */
	public static void resumePush(Context context) {
	}

	/** Push is never stopped: the app never calls stopPush. */
	public static boolean isPushStopped(Context context) {
		return false;
	}

	/** The id init made; "" before init ever ran on this install. Never null. */
	public static String getRegistrationID(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
	}

	/** The device id Android gives this app. */
	public static String getUdid(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The push host counts screens shown; there is no host here to tell. */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
