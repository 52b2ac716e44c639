/*
 * Final payment step after a service ends: it loads the order, shows its details, and sends the
 * user to a payment screen. setupView reads schedule_id and fetches the order, which fills the
 * guide, avatar, final charge, coupon line and duration, and stores the values passed on later.
 * Tapping Alipay or WeChat asks the server for a charge. When payment_status is 1, the charge JSON
 * goes to WXPayEntryActivity through startActivityForResult. The returned pay_result string leads
 * to PaySuccessActivity or PayFailedActivity, or to a toast when the result is cancel or invalid.
 * Back never leaves this screen.
 */
package com.zalrevan.sisa.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.Schedule;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.config.MyConfig;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.LogUtils;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.widget.CircleImageView;
import com.zalrevan.sisa.widget.TitleBar;
import com.pingplusplus.android.PingppLog;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ServiceFinishActivity extends BaseActivity {
	/**
	 * Channel codes passed as the type argument of PayService.
	 */
	private static final int PAY_BY_ALIPAY = 1;// 支付串标记
	private static final int PAY_BY_WECHAT = 2;// 支付串标记
	private CircleImageView civ_avatar;
	private TextView tv_guide_name, tv_service_time, tv_service_money;
	private FrameLayout alipay, wechat;
	private TextView coupon_info;
	private String guide_name;
	private int schedule_id;
	private int guide_id;
	private User user;
	private HttpUtil mHttpUtil;
	private String service_time;
	private int service_cost;
	/**
	 * Set only when the server reports payment_status 1; pay() resets it first, so an earlier
	 * charge is never reused.
	 */
	String charge;// ping++支付单据

	/**
	 * Has the same value as PAY_BY_ALIPAY but is used only as the request code checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;

	public int getLayoutId() {
		return R.layout.activity_service_finish;
	}

	public void initViews() {
		PingppLog.DEBUG = MyConfig.DebugState;
		TitleBar title = (TitleBar) findViewById(R.id.titlebar_activity_service_detail);
		title.setTitleText("服务结束");
		title.setRightImage(R.drawable.icon_message_white);
		title.setRightButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The message screen opens only while the app-wide unpaid id is -1. pay() sets it
				// to -1 once it launches payment for the matching order.
				if (MyApp.getInstance().getUnPaidId() == -1) {
					startActivity(new Intent(context, MessageActivity.class));
				}
			}
		});
		coupon_info = (TextView) findViewById(R.id.tv_coupon_activity_service_finish);
		civ_avatar = (CircleImageView) findViewById(R.id.civ_avatar_activity_service_finish);
		tv_guide_name = (TextView) findViewById(R.id.tv_nick_activity_service_finish);
		tv_service_time = (TextView) findViewById(R.id.tv_service_time_finish);
		tv_service_money = (TextView) findViewById(R.id.tv_income_finish);
		alipay = (FrameLayout) findViewById(R.id.alipay_activity_service_finish);
		wechat = (FrameLayout) findViewById(R.id.wechat_activity_service_finish);
		alipay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pay(PAY_BY_ALIPAY);
			}
		});
		wechat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pay(PAY_BY_WECHAT);
			}
		});
	}

	public void setupView(Bundle savedInstanceState) {
		// pay() sends this user's id and session, while the order request reads them from
		// SaveUtil.
		user = MyApp.getInstance().getCurrentUser();
		mHttpUtil = new HttpUtil(context);
		if (this.getIntent() != null) {
			// Extras must be present when an intent exists; a missing key gives 0.
			schedule_id = this.getIntent().getExtras().getInt("schedule_id");
		}
		getOrderFromNet();
	}

	/**
	 * 向服务器发送请求，获取订单详细信息
	 */
	private void getOrderFromNet() {
		mHttpUtil.GetScheduleInfo(SaveUtil.getInValue("user_id"), SaveUtil.getValue("sessionid"), schedule_id, new HttpListener.OnEntityConnectListener<Schedule>() {
			@Override
			public void OnSuccess(Schedule s) {
				// 0 is treated as absent, so guide_id keeps its earlier value.
				if (s.getGuide_id() != 0) {
					guide_id = s.getGuide_id();
				}
				guide_name = s.getGuide_name();
				if (s.getGuide_name() != null) {
					tv_guide_name.setText(s.getGuide_name());
				}
				if (s.getGuide_portrait() != null) {
					// 如果导游头像不为空
					Picasso.with(context).load(s.getGuide_portrait()).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(civ_avatar);
				}

				// A negative charge leaves both the text and service_cost unchanged; service_cost
				// is later passed to the failure screen.
				if (s.getService_charge_final() >= 0) {
					int money_final = s.getService_charge_final();
					// The amount is in hundredths, e.g. 12345 shows "RMB 123.45" and 5 shows "RMB
					// 0.05".
					tv_service_money.setText("RMB " + money_final / 100 + "." + String.format("%02d", money_final % 100));
					service_cost = money_final;
				}

				String couponName = s.getService_coupon_name();
				if (couponName != null) {
					coupon_info.setVisibility(View.VISIBLE);
					coupon_info.setText("已使用" + couponName);
				} else {
					coupon_info.setVisibility(View.GONE);
				}
				// Without both times, service_time stays null and the failure screen receives
				// null.
				if (s.getService_start_time() != null && s.getService_end_time() != null) {
					calculateServiceTime(s.getService_start_time(), s.getService_end_time());
				}

			}

			@Override
			public void OnFailure(HttpBase.ErrorCode reason) {
				showToast("获取数据失败,请检查网络连接");
				LogUtils.e("ServiceFinishActivity", reason.getMsg());
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	private void calculateServiceTime(String startTime, String endTime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date startDate;
		Date endDate;
		// On a parse failure both dates become "now", so the duration shows as about zero.
		try {
			startDate = format.parse(startTime);
			endDate = format.parse(endTime);
		} catch (ParseException e) {
			e.printStackTrace();
			startDate = new Date();
			endDate = new Date();
		}
		long distance = endDate.getTime() - startDate.getTime();
		long day = distance / (1000 * 60 * 60 * 24);
		// Hours are what remains after whole days, shown with 24 for each day; e.g. 3725000 ms gives
		// 1时2分5秒.
		long hour = (distance - day * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		long minute = (distance - day * (1000 * 60 * 60 * 24) - hour * (1000 * 60 * 60)) / (1000 * 60);
		long second = (distance - day * (1000 * 60 * 60 * 24) - hour * (1000 * 60 * 60) - minute * (1000 * 60)) / 1000;
		// Whole days are folded into the hour count, e.g. 1 day and 2 hours shows as 26时.
		tv_service_time.setText((day * 24 + hour) + "时" + minute + "分" + second + "秒");
		service_time = (day * 24 + hour) + "时" + minute + "分" + second + "秒";
	}

	private void pay(int type) {
		charge = null;
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在获取支付单据");
		progressDialog.setCancelable(false);
		progressDialog.show();
		mHttpUtil.PayService(user.getUser_id(), user.getSessionid(), schedule_id, type, new HttpBase.JsonObjectListener() {
			@Override
			public void OnSuccess(JSONObject json) {
				try {
					// A missing or null payment_status stays 0, and only 1 leads to a charge.
					int payment_status = 0;
					try {
						if (!json.isNull("payment_status")) {
							payment_status = json.getInt("payment_status");
						}
						if (payment_status == 1) {
							// getJSONObject throws when the key is missing. The inner catch prints
							// the error, no toast appears, and the finally block closes the
							// dialog.
							JSONObject pingxx_charge = json.getJSONObject("pingxx_charge");
							if (pingxx_charge != null) {
								charge = pingxx_charge.toString();
							}
						}
						if (charge == null) {
							showToast("请求出错！");
							progressDialog.dismiss();
							return;
						}
						Intent intent = new Intent();
						String packageName = getPackageName();
						// The payment screen is named by an explicit component built from this
						// app's package name, and the charge goes in the extra key it reads.
						intent.setComponent(new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity"));

						intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
						startActivityForResult(intent, REQUEST_CODE_PAYMENT);
						// The app-wide unpaid marker is cleared only when it points to this order,
						// and only after payment has been launched.
						if (schedule_id == MyApp.getInstance().getUnPaidId()) {
							MyApp.getInstance().setUnPaidId(-1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} finally {
					progressDialog.dismiss();
				}
			}

			@Override
			public void OnFailure(HttpBase.ErrorCode reason) {
				// Error code 12 gets its own toast; any other failure only closes the dialog.
				if (reason.getCode() == 12) {
					showToast("该支付方式还没开通，敬请期待!");
				}
				progressDialog.dismiss();
			}
		});
	}

	// 支付页面返回处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		alipay.setEnabled(true);
		wechat.setEnabled(true);
		if (requestCode == REQUEST_CODE_PAYMENT) {
			if (resultCode == Activity.RESULT_OK) {
				// Only success and fail leave this screen. Cancel and invalid show a toast and
				// stay, so the user can pay again, and any other value is ignored.
				String result = data.getExtras().getString("pay_result");
				if (result.equals("success")) {
					showToast("支付成功");
					switchTo_PaySuccessActivity();
				} else if (result.equals("fail")) {
					showToast("支付失败");
					switchTo_PayFailedActivity();
				} else if (result.equals("cancel")) {
					showToast("支付已取消");
				} else if (result.equals("invalid")) {
					showToast("未安装支付插件！");
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back never leaves this screen; the only ways out are the success and failure screens.
		showMessageDialog("您必须先支付服务费，才能进行其他操作！");
	}

	/**
	 * 跳转到支付成功界面
	 */
	private void switchTo_PaySuccessActivity() {
		sendBroadcast(new Intent("com.gemo.mintourc.ui.MapActivity.Finished"));
		// PaySuccessActivity reads guide_id, schedule_id and guide_name from these extras.
		Intent intent = new Intent(this, PaySuccessActivity.class);
		intent.putExtra("guide_id", guide_id);
		intent.putExtra("schedule_id", schedule_id);
		intent.putExtra("guide_name", guide_name);
		startActivity(intent);
		this.finish();
	}

	/**
	 * 跳转到支付失败界面
	 */
	private void switchTo_PayFailedActivity() {
		Intent intent = new Intent(this, PayFailedActivity.class);
		// These values come from the order request; if it failed they keep their defaults (null,
		// 0).
		intent.putExtra("service_time", service_time);
		intent.putExtra("service_cost", service_cost);
		intent.putExtra("schedule_id", schedule_id);
		intent.putExtra("guide_name", guide_name);
		intent.putExtra("guide_id", guide_id);
		startActivity(intent);
		this.finish();
	}

}
