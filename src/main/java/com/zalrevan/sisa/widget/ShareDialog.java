/*
 * Shows a centered dialog with no title bar, holding three share buttons and a return link. Each
 * share button builds a new share-parameters object, fetches the matching ShareSDK platform,
 * attaches a result listener and starts the share. Every listener dismisses the dialog, and all
 * except the Weibo completion also show a toast. The return link starts MyMainActivity from the
 * dialog's context, dismisses the dialog, then finishes that context as an Activity.
 */
package com.zalrevan.sisa.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.moments.WechatMoments.ShareParams;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.ui.MyMainActivity;

import java.util.HashMap;

public class ShareDialog extends Dialog{
	
	private View mRootView;
	private ImageButton ibn_friends, ibn_wechat, ibn_weibo;
	private TextView tv_return; 
	/**
	 * Both constructors assign this after initView and initListener run. The click handlers read
	 * the field only when clicked, so it is set by then.
	 */
	private Context mContext;
	
	public ShareDialog(Context context) {
		super(context, R.style.PopupDialog);
		initView(context);
		initListener();
		mContext = context;
	}

	public ShareDialog(Context context, int themeResId) {
		super(context,themeResId);
		initView(context);
		initListener();
		mContext = context;
	}

	private void initView(Context context) {
		mRootView = View.inflate(context, R.layout.dialog_share, null);
		ibn_friends = (ImageButton) mRootView.findViewById(R.id.ibn_share_friendcircle);
		ibn_wechat = (ImageButton) mRootView.findViewById(R.id.ibn_share_wechat);
		ibn_weibo = (ImageButton) mRootView.findViewById(R.id.ibn_share_weibo);
		tv_return = (TextView) mRootView.findViewById(R.id.tv_return);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(mRootView);
	}

	private void initListener() {
		// 分享到朋友圈
		ibn_friends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new params object is built on each click, so repeated clicks carry no state
				// from earlier shares.
				ShareParams sp = new ShareParams();
				sp.shareType = 4;
				sp.setText("有Tripmate,将日本带回家");
				sp.setTitle("Tripmate,开启舒适的日本旅程");
				sp.setUrl("www.tripmate.example");
				Platform friends = ShareSDK.getPlatform(WechatMoments.NAME);
				// The listener is attached before share(sp) is called, so that the outcome
				// callbacks reach this dialog.
				friends.setPlatformActionListener(new PlatformActionListener() {
					
					@Override
					public void onError(Platform platform, int action, Throwable error) {
						dismiss();
						showToast("分享失败");
					}
					
					@Override
					public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
						dismiss();
						showToast("分享成功");
					}
					
					@Override
					public void onCancel(Platform platform, int action) {
						dismiss();
						showToast("取消分享");
					}
				});
				friends.share(sp);
			}
		});
		
		// 分享到微信好友
		ibn_wechat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareParams sp = new ShareParams();
				sp.shareType = 4;
				sp.setText("有Sisa,将日本带回家");
				sp.setTitle("Sisa,开启舒适的日本旅程");
				sp.setUrl("www.tripmate.example");
				
				Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
				wechat.setPlatformActionListener(new PlatformActionListener() {
					
					@Override
					public void onError(Platform platform, int action, Throwable error) {
						dismiss();
						showToast("分享失败");
					}
					
					@Override
					public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
						dismiss();
						showToast("分享成功");
					}
					
					@Override
					public void onCancel(Platform platform, int action) {
						dismiss();
						showToast("取消分享");
					}
				});
				wechat.share(sp);
			}
		});

		// 分享到新浪微博
		ibn_weibo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Weibo gets only text, with the link written into it, and no title, URL or
				// shareType is set.
				ShareParams sp = new ShareParams();
				sp.setText("Tripmate,开启舒适的日本旅程--http://www.tripmate.example");
				Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
				weibo.setPlatformActionListener(new PlatformActionListener() {
					
					@Override
					public void onError(Platform platform, int action, Throwable error) {
						dismiss();
						showToast("分享失败");
					}
					
					@Override
					public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
						// On completion the dialog is only dismissed, with no toast.
						dismiss();
					}
					
					@Override
					public void onCancel(Platform platform, int action) {
						dismiss();
						showToast("取消分享");
					}
				});
				weibo.share(sp);
			}
		});
		
		// 返回主界面
		tv_return.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mContext must be an Activity, since the cast below fails with ClassCastException
				// otherwise. MyMainActivity is started before the dialog is dismissed and the host
				// is finished.
				Intent intent = new Intent(mContext, MyMainActivity.class);
				mContext.startActivity(intent);
				dismiss();
				((Activity) mContext).finish();
			}
		});
	}

	@Override
	public void show(){
		super.show();
		// Runs after super.show(), so the centered gravity is applied again every time the dialog
		// is shown.
		Window window = getWindow();
		//设置窗口
		android.view.WindowManager.LayoutParams param =  window.getAttributes();
		param.gravity = Gravity.CENTER;
		window.setAttributes(param);
	}
	
	private void showToast(String toast) {
		// Shows a short toast on the constructor's context. Every share callback except the Weibo
		// completion uses it.
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}
}
