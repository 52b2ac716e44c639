/*
 * Runs a task off the main thread with main-thread hooks: onPrepare runs synchronously on the
 * caller's thread, onDoInBackground runs on a new thread, and onFinished is posted to the main
 * looper once the background step returns.
 */
package com.zalrevan.sisa.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 后台任务：onPrepare 和 onFinished 在主线程执行，onDoInBackground 在工作线程执行。
 */
public class AsyncUtil {

	public interface CallBack {
		void onPrepare();

		void onDoInBackground();

		void onFinished();
	}

	/** 在主线程调用 */
	public static void execute(final CallBack callBack) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		callBack.onPrepare();
		new Thread(new Runnable() {
			@Override
			public void run() {
				callBack.onDoInBackground();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callBack.onFinished();
					}
				});
			}
		}).start();
	}
}
