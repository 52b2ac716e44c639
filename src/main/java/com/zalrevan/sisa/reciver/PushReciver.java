/*
 * Handles JPush broadcasts. A registration broadcast stores the push token. Custom messages,
 * received notifications and opened notifications all pass their extras JSON to onMessage.
 * onMessage parses that JSON into a PushMessage and, for finished or apply-to-start orders, opens
 * an activity carrying the schedule_id. The screen it opens depends on whether a user is logged in
 * and whether an unpaid order exists. Messages that arrive while logged out also set a haveMessage
 * flag in shared preferences. bundle and extras are overwritten on each broadcast, so they only
 * describe the latest one.
 */
package com.zalrevan.sisa.reciver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.ui.ServiceFinishActivity;
import com.zalrevan.sisa.ui.SplashActivity;
import com.zalrevan.sisa.ui.StartServiceActivity;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.LogUtils;

import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 极光推送广播接收器
 */
public class PushReciver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	private NotificationManager manager;
	private Bundle bundle;
	private String extras;

	@Override
	public void onReceive(final Context context, Intent intent) {

		bundle = intent.getExtras();// 取出广播传过来的数据

		// This is the raw JSON string of the custom fields. Every branch that reaches onMessage
		// passes this string, not the message text itself.
		extras = bundle.getString(JPushInterface.EXTRA_EXTRA);

		LogUtils.e(TAG, "[MyReceiver] onReceive - " + intent.getAction()
				+ ", extras: " + printBundle(bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			LogUtils.e(TAG, "[MyReceiver] 接收Registration Id : " + regId);
			// The token is kept in a static field, so NetWorkReceiver stops re-initialising push
			// once the token is non-empty.
			HttpBase.push_token = regId;
			// With nobody logged in, a broadcast with status=true is sent to the action named for
			// the splash screen's login receiver.
			if (MyApp.getInstance().getCurrentUser() == null) {
				Intent loginIntent = new Intent("com.zalrevan.sisa.ui.SplashActivity.MyLoginReciver");
				loginIntent.putExtra("status", true);
				context.sendBroadcast(loginIntent);
			}
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			LogUtils.e(TAG, "[MyReceiver] 接收到推送下来的自定义消息: "
					+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
			onMessage(context, extras);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			LogUtils.e(TAG, "[MyReceiver] 接收到推送下来的通知");
			int notifactionId = bundle
					.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			LogUtils.e(TAG, "[MyReceiver] 接收到推送下来的通知的ID: "
					+ notifactionId);
			onMessage(context, extras);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			LogUtils.e(TAG, "[MyReceiver] 用户点击打开了通知");
			// Opening a notification runs the same handling as receiving it, so the target screen
			// can be started a second time.
			onMessage(context, extras);
		} else {
			LogUtils.e(TAG, "[MyReceiver] Unhandled intent - "
					+ intent.getAction());
		}

	}

	/**
	 * Any JSONException from parsing is caught and logged, so malformed or incomplete extras start
	 * nothing.
	 */
	public void onMessage(Context context, String message) {
		LogUtils.i(this.getClass().getName(), "收到消息了。onMessage：" + message
				+ " --- ");
		try {
			PushMessage m = praseMessage(message);
			// When logged out, message types other than finished or apply-start open nothing, but
			// the haveMessage flag is still set for every message that parses.
			if (MyApp.getInstance().getCurrentUser() == null) {
				if (m.getMsg_type().equals(PushMessage.HadFinish))
					hasFinish(context, m, false, "导购员结束服务");
				else if (m.getMsg_type().equals(PushMessage.Apply_start))
					apply_start(context, m, false, "导购员申请开始");
				saveToSharePreference(context, "PushMessage", true);
			} else {
				if (m.getMsg_type().equals(PushMessage.HadFinish)) {
					hasFinish(context, m, true, "导购员结束服务");
				} else if (m.getMsg_type().equals(PushMessage.Apply_start)) {
					apply_start(context, m, true, "导购员申请开始");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes one boolean under the key haveMessage into the preferences file named by name, and
	 * commits it synchronously.
	 */
	private void saveToSharePreference(Context context, String name,
			boolean haveMessage) {
		SharedPreferences sp = context
				.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("haveMessage", haveMessage);
		edit.commit();
	}

	/**
	 * When logged in with no unpaid order, the map screen is told to finish before
	 * ServiceFinishActivity opens; with an unpaid order nothing opens. When logged out, SplashActivity receives the schedule_id
	 * instead.
	 */
	private void hasFinish(Context context, PushMessage m, boolean isLogin,
			String msg) {
		Intent intent;
		// If getUnPaidId returns anything but -1, no screen is opened at all. The logged-out path
		// skips this check.
		if (isLogin)
			if (MyApp.getInstance().getUnPaidId() != -1) {
				return;
			} else {
				Intent mapFinishIntent = new Intent(
						"com.gemo.mintourc.ui.MapActivity.Finished");
				mapFinishIntent.putExtra("Finished", true);
				context.sendBroadcast(mapFinishIntent);
				intent = new Intent(context, ServiceFinishActivity.class);
			}
		else
			intent = new Intent(context, SplashActivity.class);
		intent.putExtra("schedule_id", m.getSchedule_id());
		// NEW_TASK is needed because a receiver Context is not an Activity. SINGLE_TOP reuses the
		// target if it is already on top, and delivers schedule_id through onNewIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	private void apply_start(Context context, PushMessage m, boolean isLogin,
			String msg) {
		Intent intent;
		// Same gating as hasFinish, but the logged-in target is StartServiceActivity and no map
		// broadcast is sent.
		if (isLogin)
			if (MyApp.getInstance().getUnPaidId() != -1) {
				return;
			} else {
				intent = new Intent(context, StartServiceActivity.class);
			}
		else
			intent = new Intent(context, SplashActivity.class);
		intent.putExtra("schedule_id", m.getSchedule_id());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/* 解析响应内容 */
	private PushMessage praseMessage(String msg) throws JSONException {
		// msg_type, schedule_date and service_area are required, and getString throws
		// JSONException if any of them is missing. The three int fields are read only when present
		// and non-null, otherwise they stay 0. For example, a message with msg_type
		// ORDER_APPLY_START, schedule_date, service_area and schedule_id null yields schedule_id
		// 0.
		JSONObject json = new JSONObject(msg);
		PushMessage m = new PushMessage();
		m.setMsg_type(json.getString("msg_type"));
		if (!json.isNull("schedule_id"))
			m.setSchedule_id(json.getInt("schedule_id"));
		m.setSchedule_date(json.getString("schedule_date"));
		m.setService_area(json.getString("service_area"));
		if (!json.isNull("order_status"))
			m.setOrder_status(json.getInt("order_status"));
		if (!json.isNull("payment_status"))
			m.setPayment_status(json.getInt("payment_status"));
		return m;
	}

	/* 显示api传递的所有参数 */
	private static String printBundle(Bundle bundle) {
		// Builds one line per bundle key, reading each value with its expected type. The extras
		// JSON is expanded into one line per inner key; for example, extras {a:1,b:2} gives the
		// two lines value: [a - 1] and value: [b - 2].
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));

			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				// An empty extras string is logged and left out of the output.
				if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
					Log.i(TAG, "This message has no Extra data");
					continue;
				}

				try {
					JSONObject json = new JSONObject(
							bundle.getString(JPushInterface.EXTRA_EXTRA));
					Iterator<String> it = json.keys();

					while (it.hasNext()) {
						String myKey = it.next().toString();
						sb.append("\nkey:" + key + ", value: [" + myKey + " - "
								+ json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					// Malformed extras add nothing to the output.
					Log.e(TAG, "Get message extra JSON error!");
				}

			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}

		}
		return sb.toString();
	}

	/**
	 * Carries the parsed push fields. Extending DataSupport lets LitePal store it as a table row,
	 * and Serializable lets it be put into intents or bundles. onMessage acts only on the
	 * HadFinish and Apply_start types.
	 */
	public static class PushMessage extends DataSupport implements Serializable {

		private static final long serialVersionUID = -6463290283690805528L;
		public static final String HadFinish = "ORDER_FINISHED";
		public static final String Apply_start = "ORDER_APPLY_START";
		public static final String HahRefund = "ORDER_REFUNDED";

		/**
		 * praseMessage never sets message_content, sound or badge.
		 */
		private String message_content;

		private String sound;

		private int badge;

		private String msg_type;

		private int schedule_id;

		private String schedule_date;

		private String service_area;

		private int order_status;

		private int payment_status;

		public String getMessage_content() {
			return message_content;
		}

		public void setMessage_content(String message_content) {
			this.message_content = message_content;
		}

		public String getSound() {
			return sound;
		}

		public void setSound(String sound) {
			this.sound = sound;
		}

		public int getBadge() {
			return badge;
		}

		public void setBadge(int badge) {
			this.badge = badge;
		}

		public String getMsg_type() {
			return msg_type;
		}

		public void setMsg_type(String msg_type) {
			this.msg_type = msg_type;
		}

		public int getSchedule_id() {
			return schedule_id;
		}

		public void setSchedule_id(int schedule_id) {
			this.schedule_id = schedule_id;
		}

		public String getSchedule_date() {
			return schedule_date;
		}

		public void setSchedule_date(String schedule_date) {
			this.schedule_date = schedule_date;
		}

		public String getService_area() {
			return service_area;
		}

		public void setService_area(String service_area) {
			this.service_area = service_area;
		}

		public int getOrder_status() {
			return order_status;
		}

		public void setOrder_status(int order_status) {
			this.order_status = order_status;
		}

		public int getPayment_status() {
			return payment_status;
		}

		public void setPayment_status(int payment_status) {
			this.payment_status = payment_status;
		}

	}

}
