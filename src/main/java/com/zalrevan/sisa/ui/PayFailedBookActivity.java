/*
 * A retry-payment screen for a guide booking whose payment failed. setupView reads the booking
 * fields from the Intent and builds a summary line in which the time, area and guide name are
 * coloured. A button tap sends PayReservation with the user id and session id stored through
 * SaveUtil. The reply supplies the schedule_id and, for payment status 1, a Ping++ charge, which
 * is handed to the SDK payment activity. A "success" result opens PaySuccessBookActivity with the
 * guide and schedule_id. Server codes 107 and 108 end the flow through a dialog that leads to the
 * main screen, and back asks for confirmation first.
 */
package com.zalrevan.sisa.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.Guide;
import com.zalrevan.sisa.config.MyConfig;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.util.StringUtil;
import com.zalrevan.sisa.widget.TitleBar;
import com.pingplusplus.android.PingppLog;

import org.json.JSONObject;

public class PayFailedBookActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code matched in onActivityResult to recognise the SDK payment result.
     */
    private static final int REQUEST_CODE_PAYMENT = 1;
    private FrameLayout alipay, wechat; // 支付宝支付，微信支付按钮
    private TextView guideInfo;
    /**
     * Charge JSON from the latest server reply. It is cleared at the start of each payment
     * attempt.
     */
    String charge;
    private HttpUtil httpUtil;
    /**
     * guide_id comes from the Intent. schedule_id stays 0 until a PayReservation reply sets it,
     * and is then forwarded on success.
     */
    private int guide_id, schedule_id;
    private String date, place, couponCode, service_area;
    private Guide guide;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pay_failed_book;
    }

    @Override
    public void initViews() {
        PingppLog.DEBUG = MyConfig.DebugState;
        TitleBar titlebar = (TitleBar) findViewById(R.id.titlebar_activity_pay_failed_book);
        titlebar.setTitleText("支付结果");
        alipay = (FrameLayout) findViewById(R.id.alipay_activity_pay_failed_book);
        wechat = (FrameLayout) findViewById(R.id.wechat_activity_pay_failed_book);
        guideInfo = (TextView) findViewById(R.id.tv_guide_info_activity_pay_failed_book);
        alipay.setOnClickListener(this);
        wechat.setOnClickListener(this);
    }

    @Override
    public void setupView(Bundle savedInstanceState) {
        // The guide object is not shown here. It is only forwarded to the success screen.
        guide = (Guide) getIntent().getSerializableExtra("guide");
        guide_id = getIntent().getIntExtra("guide_id", 0);
        date = getIntent().getStringExtra("date");
        couponCode = getIntent().getStringExtra("couponCode");
        place = getIntent().getStringExtra("place");
        String guide_name = getIntent().getStringExtra("guide_name");
        service_area = getIntent().getStringExtra("service_area");
        String service_time = getIntent().getStringExtra("service_time");
        //设置时间格式
        if (service_time != null) {
            // Reformatted by StringUtil.getDate before it is placed in the summary.
            service_time = StringUtil.getDate(service_time);
        }
        // service_time, service_area and guide_name must all be non-null, because their lengths
        // place the coloured spans below.
        String content = "您的订单\n" + service_time + "前往" + service_area + "，导购" + guide_name;
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        int color = getResources().getColor(R.color.color_colorPrimary);
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(color);
        // The prefix "您的订单" is 4 characters, followed by the newline at index 4, so the time runs
        // from 5 to 5 + its length. The span starts at 4 and also covers the newline. With a time
        // of 11 characters, an area of 2 and a name of 3, the spans are [4,16), [18,20) and
        // [23,26) of a 26-character text.
        builder.setSpan(colorSpan1, 4, 5 + service_time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(color);
        // Skips the 2 characters of "前往" after the time, then colours the area.
        builder.setSpan(colorSpan2, 7 + service_time.length(), 7 + service_time.length() + service_area.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan colorSpan3 = new ForegroundColorSpan(color);
        // Skips the 3 characters of "，导购" after the area, then colours the guide name up to the
        // end of the text.
        builder.setSpan(colorSpan3, 10 + service_time.length() + service_area.length(), 10 + service_time.length() + service_area.length() + guide_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        guideInfo.setText(builder);
    }

    @Override
    public void onClick(View v) {
        if (v == alipay) {
            // Payment type codes sent to the server: 1 for the Alipay button and 2 for the WeChat
            // button.
            payment(1);
        }
        if (v == wechat) {
            payment(2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both buttons are enabled again for any returning result, so they also work after a
        // cancel or a failure.
        alipay.setEnabled(true);
        wechat.setEnabled(true);
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                /**
                 * 处理返回值
                 * "success" - payment succeed
                 * "fail"    - payment failed
                 * "cancel"  - user canceld
                 * "invalid" - payment plugin not installed
                 */
                if (result.equals("success")) {
                    showToast("支付成功");
                    // Forwards the guide from the Intent and the schedule_id taken from the server
                    // reply.
                    Intent intent = new Intent(context, PaySuccessBookActivity.class);
                    intent.putExtra("guide",guide);
                    intent.putExtra("schedule_id", schedule_id);
                    startActivity(intent);
                    finish();
                } else if (result.equals("fail")) {
                    showToast("支付失败");
                } else if (result.equals("cancel")) {
                    showToast("支付已取消");
                } else if (result.equals("invalid")) {
                    showToast("未安装支付插件！");
                }
            }
        }
    }

    /**
     * 支付
     */
    private void payment(int payment_type) {
        alipay.setEnabled(false);
        wechat.setEnabled(false);
        charge = null;
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("正在提交订单");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Created on the first payment attempt and reused by later ones.
        if (httpUtil == null) {
            httpUtil = new HttpUtil(context);
        }

        // The credentials come from SaveUtil rather than from a User object. couponCode is
        // whatever the Intent carried, or null if that extra was absent.
        httpUtil.PayReservation(SaveUtil.getInValue("user_id"), SaveUtil.getValue("sessionid"), guide_id, date, place, payment_type, couponCode, new HttpBase.JsonObjectListener() {

            @Override
            public void OnSuccess(JSONObject data) {
                try {
                    int payment_status = 0;
                    try {
                        // Read before the payment status, so it is set even when no charge
                        // follows. If the key is missing, this throws, the exception is caught
                        // below, and no payment page opens; the buttons are enabled again.
                        schedule_id = data.getInt("schedule_id");
                        if (!data.isNull("payment_status")) {
                            payment_status = data.getInt("payment_status");
                        }
                        // Only payment status 1 carries a charge. Any other status leaves charge
                        // null and ends in the error toast.
                        if (payment_status == 1) {
                            JSONObject charge_object = data.getJSONObject("pingxx_charge");
                            if (charge_object != null) {
                                charge = charge_object.toString();
                            }
                        }
                        // No usable charge was returned, so this attempt ends and the buttons work
                        // again.
                        if (charge == null) {
                            showToast("请求出错！");
                            progressDialog.dismiss();
                            alipay.setEnabled(true);
                            wechat.setEnabled(true);
                            return;
                        }
                        //启动ping++ SDK中的支付页面
                        Intent intent = new Intent();
                        String packageName = getPackageName();
                        ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                        intent.setComponent(componentName);
                        // The charge JSON is passed under the extra key that the Ping++ payment
                        // activity reads.
                        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
                        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast("请求出错！");
                        alipay.setEnabled(true);
                        wechat.setEnabled(true);
                    }
                } finally {
                    // Runs on every path, including the early return and caught exceptions, so the
                    // progress dialog never stays open.
                    progressDialog.dismiss();
                }
            }

            @Override
            public void OnFailure(HttpBase.ErrorCode errorCode) {
                progressDialog.dismiss();
                // Code 107 (slot already booked) and code 108 (coupon already used) end this flow
                // through the main screen. Other errors show a toast and enable the buttons again.
                if (errorCode.getCode() == 107) {
                    showErrorDialog("该档期已被预定");

                } else if (errorCode.getCode() == 108) {
                    showErrorDialog("优惠卷已被使用");

                } else {
                    alipay.setEnabled(true);
                    wechat.setEnabled(true);
                    showToast("提交订单失败，" + errorCode.getMsg());
                }
            }
        });
    }

    /**
     * 显示对话框
     */
    private void showErrorDialog(String msg) {
        // The dialog cannot be cancelled and the pay buttons stay disabled, so the only way on is
        // its button. That button opens the main screen and finishes this one.
        Dialog dialog = DialogUtil.createMessageDialog(context, "提醒", msg, "确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(context, MyMainActivity.class));
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Leaving this screen always goes through a confirmation dialog.
        showConfirmDialog("返回主界面？", MyMainActivity.class);
    }

    /**
     * 信息确认界面
     */
    public void showConfirmDialog(String msg, final Class<?> cls) {
        // Confirming opens the given activity class and finishes this screen. Cancelling only
        // closes the dialog.
        DialogUtil.createConfirmDialog(context, "提醒", msg, "确定", "取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(context, cls));
                finish();
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

}
