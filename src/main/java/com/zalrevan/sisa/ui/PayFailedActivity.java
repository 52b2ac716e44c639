/*
 * Lets the user retry paying for a service order by Alipay or WeChat through the Ping++ SDK.
 * setupView reads the duration, cost, schedule id, guide id and guide name from the Intent and
 * shows the duration and cost. A button tap asks the server, through PayService, for a Ping++
 * charge and hands its JSON to the SDK payment activity with startActivityForResult.
 * onActivityResult then reads the "pay_result" string, and only "success" moves on to
 * PaySuccessActivity with the guide and schedule data. Pressing back asks for confirmation before
 * returning to the main screen.
 */
package com.zalrevan.sisa.ui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.config.MyConfig;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.widget.TitleBar;
import com.pingplusplus.android.PingppLog;

import org.json.JSONObject;

/**
 * 服务订单支付失败界面
 */
public class PayFailedActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Sent to the server as the payment type argument of PayService.
     */
    private final static int PAY_BY_ALIPAY = 1;//支付类型：支付宝支付
    private final static int PAY_BY_WECHAT = 2;//支付类型：微信支付
    /**
     * Request code matched in onActivityResult to recognise the SDK payment result.
     */
    private static final int REQUEST_CODE_PAYMENT = 1;

    private FrameLayout alipay; //支付宝图标
    private FrameLayout wechat; //微信图标
    private TextView costTime;//服务时长
    private TextView charge; //服务费用
    private User user;
    private HttpUtil mHttpUtil;
    private int schedule_id;//服务ID
    private int guide_id;//导购ID
    private String guide_name; //导购名字
    /**
     * Holds the charge JSON between the server reply and the launch of the payment page.
     */
    String pingcharge;//ping++服务器返回的支付消息

    @Override
    public int getLayoutId() {
        return R.layout.activity_pay_failed;
    }

    @Override
    public void initViews() {
        // The SDK's debug logging follows the app's debug flag.
        PingppLog.DEBUG = MyConfig.DebugState;//ping++ sdk的日志
        TitleBar titlebar = (TitleBar) findViewById(R.id.titlebar_activity_pay_failed);
        titlebar.setTitleText("支付结果");
        alipay = (FrameLayout) findViewById(R.id.alipay_activity_pay_failed);
        wechat = (FrameLayout) findViewById(R.id.wechat_activity_pay_failed);
        alipay.setOnClickListener(this);
        wechat.setOnClickListener(this);

        costTime = (TextView) findViewById(R.id.tv_cost_time_activity_pay_failed);
        charge = (TextView) findViewById(R.id.tv_charge_activity_pay_failed);
    }

    @Override
    public void setupView(Bundle savedInstanceState) {
        // The duration string is shown exactly as received, without parsing.
        String time = getIntent().getExtras().getString("service_time");
        // An integer count of hundredths, shown below as RMB with two decimals: 2050 becomes "RMB
        // 20.50". A missing extra reads as 0 and shows "RMB 0.00".
        int cost = getIntent().getExtras().getInt("service_cost");
        schedule_id = getIntent().getExtras().getInt("schedule_id");
        guide_id = getIntent().getExtras().getInt("guide_id");
        guide_name = getIntent().getExtras().getString("guide_name");
        //服务时长
        if (time != null) {
            costTime.setText(time);
        }
        //服务金额
        charge.setText("RMB " + cost / 100 + "." + String.format("%02d", cost % 100));
        // The HTTP helper and the current user are set here, so a payment tap depends on setupView
        // having run.
        mHttpUtil = new HttpUtil(context);
        //当前登录用户
        user = MyApp.getInstance().getCurrentUser();
    }

    @Override
    public void onClick(View v) {
        //支付宝支付
        if (v == alipay) {
            pay(PAY_BY_ALIPAY);
        }
        //微信支付
        if (v == wechat) {
            pay(PAY_BY_WECHAT);
        }
    }

    /**
     * 支付
     */
    private void pay(int type) {
        // Both buttons stay disabled while a charge is requested, so a second tap cannot start a
        // second request. onActivityResult or a failed request enables them again.
        alipay.setEnabled(false);
        wechat.setEnabled(false);
        // Cleared on each attempt, so a charge from an earlier reply can never be sent again.
        pingcharge = null;
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("正在提交订单");
        // Not cancelable, so the user must wait for the server's answer. The dialog is dismissed
        // on every outcome.
        dialog.setCancelable(false);
        dialog.show();
        mHttpUtil.PayService(user.getUser_id(), user.getSessionid(), schedule_id, type, new HttpBase.JsonObjectListener() {

            @Override
            public void OnSuccess(JSONObject data) {

                try {
                    // Defaults to 0 when the key is absent or null. Only status 1 leads to reading
                    // a charge, and any other status ends in the error toast.
                    int payment_status = 0;
                    try {
                        if (!data.isNull("payment_status")) {
                            payment_status = data.getInt("payment_status");
                        }
                        if (payment_status == 1) {
                            // getJSONObject throws if the key is missing or is not an object. The
                            // catch below handles that case.
                            JSONObject charge_object = data.getJSONObject("pingxx_charge");
                            if (charge_object != null) {
                                pingcharge = charge_object.toString();
                            }
                        }

                        // No usable charge was returned, so this attempt ends here and the buttons
                        // are enabled again.
                        if (pingcharge == null) {
                            showToast("请求出错！");
                            dialog.dismiss();
                            alipay.setEnabled(true);
                            wechat.setEnabled(true);
                            return;
                        }

                        //启动ping++ SDK中的支付页面
                        Intent intent = new Intent();
                        String packageName = getPackageName();
                        // Explicit component in the app's own package. This activity must be
                        // declared in the manifest, or startActivityForResult throws and the
                        // exception is caught below.
                        ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                        intent.setComponent(componentName);
                        // The charge JSON is passed under the extra key that the Ping++ payment
                        // activity reads.
                        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", pingcharge);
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
                    dialog.dismiss();
                }
            }

            @Override
            public void OnFailure(HttpBase.ErrorCode errorCode) {
                // A network or server failure ends the attempt: the dialog is closed, the message
                // is shown and both buttons work again.
                dialog.dismiss();
                showToast("提交订单失败" + errorCode.getMsg());
                alipay.setEnabled(true);
                wechat.setEnabled(true);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both buttons are enabled again for any returning result, before the request code is
        // checked, so they also work after a cancel or a failure.
        alipay.setEnabled(true);
        wechat.setEnabled(true);
        if (requestCode == REQUEST_CODE_PAYMENT) {
            // Result codes other than RESULT_OK show no message.
            if (resultCode == RESULT_OK) {
                // The result is one of the four strings listed below. Any other value shows
                // nothing.
                String result = data.getExtras().getString("pay_result");

                /* 处理返回值
                 * "success" - payment succeed
                 * "fail"    - payment failed
                 * "cancel"  - user canceld
                 * "invalid" - payment plugin not installed
                 */
                if (result.equals("success")) {
                    showToast("支付成功");
                    // Only a successful payment leaves this screen.
                    switchTo_PaySuccessActivity();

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
     * 跳转到支付成功界面
     */
    private void switchTo_PaySuccessActivity() {
        Intent intent = new Intent(this, PaySuccessActivity.class);
        intent.putExtra("guide_id", guide_id);
        intent.putExtra("schedule_id", schedule_id);
        intent.putExtra("guide_name", guide_name);
        startActivity(intent);
        // Finishing here means pressing back on the success screen does not return to this retry
        // screen.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Confirming opens the main screen and closes this one. Cancelling only closes the dialog
        // and stays here.
        DialogUtil.createConfirmDialog(context, "提醒", "回到主界面？", "确定", "取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(context, MyMainActivity.class));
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
