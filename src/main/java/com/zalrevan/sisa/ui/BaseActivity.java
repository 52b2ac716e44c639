/*
 * Base activity. onCreate sets the layout, stores context, finds the root FrameLayout
 * (android.R.id.content), and then calls initViews and setupView in that order. The progress,
 * loading and reload overlays are all added to that root as later children, so they draw on top of
 * the layout. Also offers a short toast and a one-button message dialog.
 */
package com.zalrevan.sisa.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevan.sisa.util.DialogUtil;

/**
 * 所有界面的基类：设置布局，然后 initViews()，再 setupView()
 */
public abstract class BaseActivity extends FragmentActivity {

	protected Context context;

	/**
	 * 界面的根容器（android.R.id.content），加载中的控件加在这里
	 */
	protected FrameLayout rootContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the views are looked up in initViews.
		setContentView(getLayoutId());
		context = this;
		// The platform's content container is a FrameLayout, which is why overlays can fill it and
		// centre a child with Gravity.
		rootContainer = (FrameLayout) findViewById(android.R.id.content);
		initViews();
		setupView(savedInstanceState);
	}

	public abstract int getLayoutId();

	public abstract void initViews();

	public abstract void setupView(Bundle savedInstanceState);

	public void showToast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 在界面中间加一个进度圈，初始为GONE，调用者负责显示和移除
	 */
	public ProgressBar createProgressBar(Context context,
			Drawable customIndeterminateDrawable, int defStyleAttr) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		ProgressBar progressBar;
		// 0 means the default spinner style; any other value is used as the style attribute.
		if (defStyleAttr == 0) {
			progressBar = new ProgressBar(context, null,
					android.R.attr.progressBarStyle);
		} else {
			progressBar = new ProgressBar(context, null, defStyleAttr);
		}
		progressBar.setVisibility(View.GONE);
		progressBar.setLayoutParams(lp);
		if (customIndeterminateDrawable != null) {
			progressBar.setIndeterminateDrawable(customIndeterminateDrawable);
		}
		// Added hidden. The caller makes it VISIBLE when needed and removes it afterwards.
		rootContainer.addView(progressBar);
		return progressBar;
	}

	/**
	 * 盖住整个界面的加载视图，调用者加载完后用 rootContainer.removeView 移除
	 */
	public View createLoadingView(Context context) {
		LinearLayout loading = new LinearLayout(context);
		loading.setOrientation(LinearLayout.VERTICAL);
		loading.setGravity(Gravity.CENTER);
		// The opaque background hides the layout underneath while loading.
		loading.setBackgroundColor(Color.WHITE);
		// 吃掉点击，加载时下面的控件不可点
		loading.setClickable(true);
		loading.addView(new ProgressBar(context, null,
				android.R.attr.progressBarStyle));
		TextView tip = new TextView(context);
		tip.setText("正在加载...");
		tip.setTextColor(Color.DKGRAY);
		loading.addView(tip);
		rootContainer.addView(loading, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return loading;
	}

	/**
	 * 加载失败时盖住界面，点击后移除自己并回调 onReload
	 */
	public void ShowReLoadView(final OnReloadListener listener) {
		// Uses the context field set in onCreate, so this works only after onCreate has run.
		final TextView reload = new TextView(context);
		reload.setGravity(Gravity.CENTER);
		reload.setBackgroundColor(Color.WHITE);
		reload.setTextColor(Color.DKGRAY);
		reload.setText("加载失败，点击重新加载");
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay removes itself before the callback, so a reload that fails again can
				// add a fresh overlay without leaving the old one behind.
				rootContainer.removeView(reload);
				listener.onReload();
			}
		});
		// Each call adds its own overlay, and a click removes only the one that was tapped.
		rootContainer.addView(reload, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public interface OnReloadListener {
		void onReload();
	}

	public void showMessageDialog(String msg) {
		Dialog dialog = DialogUtil.createMessageDialog(context, "提示", msg,
				"确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The "确定" button only closes the dialog.
						dialog.dismiss();
					}
				});
		dialog.show();
	}
}
