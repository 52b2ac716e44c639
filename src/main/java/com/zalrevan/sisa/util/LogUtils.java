/*
 * Thin pass-through to android.util.Log at debug, error and info levels, with the tag and message
 * unchanged.
 */
package com.zalrevan.sisa.util;

import android.util.Log;

/**
 * 日志输出，不依赖 MyApp（MyApp 初始化前也会调用）。
 */
public class LogUtils {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
