/*
 * Hides the soft keyboard for an activity, or asks for it to appear.
 */
package com.zalrevan.sisa.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘的显示与隐藏
 */
public class Tool {

	public static void hideSoftInput(Activity activity) {
		// The window mode stops the keyboard from reopening, and hideSoftInputFromWindow closes
		// the one already showing. It uses the focused view's token, or the decor view's token
		// when nothing has focus.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 界面获得焦点时弹出软键盘
	 */
	public static void showSoftInput(Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
}
