/*
 * Lets a logged-in user redeem a coupon code typed into a field, or jump to the QR scanner or the
 * coupon list. The static doSubmit does the work and is shared with ScanQRcodeActivity. It
 * validates the code, shows a blocking progress dialog, posts the code with the current user's id
 * and session, and reports success or a mapped error in a modal dialog. Passing the scanner
 * activity changes only what happens after the dialog is dismissed.
 */
package com.zalrevan.sisa.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.StringUtil;
import com.zalrevan.sisa.widget.TitleBar;

import org.json.JSONObject;

public class AddCouponActivity extends BaseActivity implements View.OnClickListener {
	
	
	private Button submit;
	private Button scan;
	private EditText myCoupon;
	/**
	 * This field is not assigned in this class, so doSubmit receives null and builds its own
	 * HttpUtil.
	 */
	private HttpUtil httpUtil;
	@Override
	public int getLayoutId() {
		
		
		return R.layout.activity_add_coupon;
	}

	@Override
	public void initViews() {
		submit=(Button)findViewById(R.id.btn_submit_activity_add_coupon);
		submit.setOnClickListener(this);
		myCoupon=(EditText) findViewById(R.id.et_coupon_activity_add_coupon);
		scan=(Button) this.findViewById(R.id.btn_scan_activity_add_coupon);
		scan.setOnClickListener(this);
		TitleBar title=(TitleBar) this.findViewById(R.id.titlebar_activity_add_coupon);
		title.setLeftText("返回");
		title.setLeftImage(R.drawable.icon_back_white);
		title.setLeftButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});
		title.setTitleText("新增优惠券");
		title.setRightText("我的优惠券");
		title.setRightButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyCouponActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void setupView(Bundle savedInstanceState) {
		
	}
	
	@Override
	public void onClick(View v) {
		if(v==scan){
			Intent intent=new Intent(context,ScanQRcodeActivity.class);
			startActivity(intent);
		}
		if(v==submit){
			// The activity argument is null here, so dismissing either result dialog leaves this
			// screen open.
			doSubmit(myCoupon.getText().toString().trim(),context,httpUtil,null);
		}
	}

	public static void doSubmit(final String code, final Context context, HttpUtil httpUtil, final ScanQRcodeActivity activity) {
		// An invalid or empty code only shows a toast, and no request is made.
		if (StringUtil.isCouponCode(code) && !TextUtils.isEmpty(code)) {
			final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("正在提交...");
			// Made non-cancelable so the user cannot dismiss it before a callback arrives. Both
			// callbacks dismiss it first.
			progressDialog.setCancelable(false);
			progressDialog.show();
			if (httpUtil == null)
				httpUtil = new HttpUtil(context);
			// Requires a logged-in user, because its id and session id are read directly.
			User user = MyApp.getInstance().getCurrentUser();
			httpUtil.AddNewCoupon(user.getUser_id(), user.getSessionid(), code,
					new HttpBase.JsonObjectListener() {
						@Override
						public void OnSuccess(JSONObject result) {
							progressDialog.dismiss();
							Dialog dialog = DialogUtil.createMessageDialog(context, "添加成功",
									"您成功领取了一张优惠券", "好的", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													context, MyCouponActivity.class);
											context.startActivity(intent);
											dialog.dismiss();
											// When called from the scanner, the scan screen closes
											// after the coupon list opens.
											if (activity != null)
												activity.finish();
										}
									});
							dialog.setCancelable(false);
							dialog.show();
						}

						@Override
						public void OnFailure(HttpBase.ErrorCode reason) {
							progressDialog.dismiss();
							
							int errorCode = reason.getCode();
							String content = "";
							// Three server codes get fixed messages, and any other code falls back
							// to the server's own message. For example, 106 shows the repeat-claim
							// text.
							if (errorCode == 105) {
								content = "该优惠卷已被他人领取";
							} else if (errorCode == 106) {
								content = "您不能重复领取该优惠卷";
							} else if (errorCode == 12) {
								content = "该优惠券已过期";
							}else{
								content=reason.getMsg();
							}
							
							Dialog dialog = DialogUtil.createMessageDialog(context, "添加失败",
									content, "好的", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// When called from the scanner, R.id.decode_failed is
											// posted to its handler so it can react to the failed
											// redemption.
											if (activity != null) {
												Message message = Message.obtain(
														activity.getHandler(),
														R.id.decode_failed);
												message.sendToTarget();
											}
										}
									});
							dialog.setCancelable(false);
							dialog.show();
						}
					});
		} else {
			Toast.makeText(context, "这不是Sisa优惠码，请重新输入",
					Toast.LENGTH_LONG).show();
		}
	}
}
