/*
 * Tracks connectivity changes. Each broadcast reads the active network, records whether it is
 * connected in the app-wide MyApp flag, and on reconnect restarts JPush if push is stopped and no
 * registration token has been stored yet.
 */
package com.zalrevan.sisa.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.jpush.android.api.JPushInterface;

import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.LogUtils;

/**
 * 监听网络状态变化的广播接收者
 */
public class NetWorkReceiver extends BroadcastReceiver {

	/**
	 * Fetched once, on the first broadcast, and reused for every later broadcast.
	 */
	ConnectivityManager cm;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (cm == null) {
			cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		// A null result means there is no active network, so it goes to the disconnected branch.
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info != null && info.isConnected()) {
			MyApp.getInstance().setNetWorkEnable(true);

			LogUtils.i(getClass().getName(), "连接上网络了");
			if (JPushInterface.isPushStopped(context)
					&& HttpBase.push_token.equals("")) {
				JPushInterface.init(context);
				JPushInterface.resumePush(context);
			}
		} else {
			MyApp.getInstance().setNetWorkEnable(false);

			LogUtils.i(getClass().getName(), "连接不上网络了");
		}
	}

}
