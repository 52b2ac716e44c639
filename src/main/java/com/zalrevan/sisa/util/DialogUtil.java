/*
 * Three AlertDialog builders that differ only in whether a title and a second button are set.
 */
package com.zalrevan.sisa.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示框：返回的 Dialog 由调用者 show()。点击按钮后对话框自动关闭。
 */
public class DialogUtil {

	/**
	 * 带标题的确认框（确定、取消两个按钮）
	 */
	public static Dialog createConfirmDialog(Context context, String title, String msg, String ok, String cancel,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		// The positive button carries ok and okListener, the negative button carries cancel and
		// cancelListener. A null listener still closes the dialog on click.
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(ok, okListener)
				.setNegativeButton(cancel, cancelListener)
				.create();
	}

	/**
	 * 无标题的确认框
	 */
	public static Dialog createConfirmDialog(Context context, String msg, String ok, String cancel,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		// Same as the titled version above, but without setTitle.
		return new AlertDialog.Builder(context)
				.setMessage(msg)
				.setPositiveButton(ok, okListener)
				.setNegativeButton(cancel, cancelListener)
				.create();
	}

	/**
	 * 只有一个按钮的消息框
	 */
	public static Dialog createMessageDialog(Context context, String title, String msg, String button,
			DialogInterface.OnClickListener listener) {
		// Pressing back cancels this dialog without calling listener, because only the button is
		// wired to it.
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(button, listener)
				.create();
	}
}
