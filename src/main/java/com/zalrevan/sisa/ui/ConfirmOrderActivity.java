/*
 * Shows a reservation preview for the guide, date and place passed in the intent, and lets the
 * user pay for it. previewOrder fetches the schedule, guide portrait, final price and any applied
 * coupon, and keeps the schedule details and coupon code in fields. Tapping Alipay or WeChat calls
 * payment, which submits the reservation with that pay type and coupon code, stores the returned
 * schedule id and opens the payment activity with the charge JSON. onActivityResult turns the
 * payment result into a toast. On success or failure it also opens a follow-up screen carrying the
 * guide and schedule id.
 */
package com.zalrevan.sisa.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.Guide;
import com.zalrevan.sisa.bean.Schedule;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.config.MyConfig;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.util.StringUtil;
import com.zalrevan.sisa.widget.CircleImageView;
import com.zalrevan.sisa.widget.TitleBar;
import com.pingplusplus.android.PingppLog;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrderActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_time, tv_place, tv_name, tv_income;
    private CircleImageView avatar;
    private String date, place, couponCode;
    private Guide guide;
    private Schedule schedule;
    private HttpUtil http;
    /**
     * Stays -1 until PayReservation answers with a schedule_id, and is passed on to the result
     * screens as it stands.
     */
    private int schedule_id = -1;
    /**
     * ALIPAY and WECHAT are the payType sent to the server. REQUEST_CODE_PAYMENT links the launch
     * in payment to onActivityResult and only shares the value 1 with ALIPAY.
     */
    private static final int ALIPAY = 1, WECHAT = 2, REQUEST_CODE_PAYMENT = 1;
    private FrameLayout alipay, wechat;
    private View loadingView;
    private TextView couponInfo;
    /**
     * JSON text of the charge object from the reservation reply. payment resets it to null before
     * each request, so an earlier charge is never sent for a new order.
     */
    String charge;

    @Override
    public int getLayoutId() {
        return R.layout.activity_confirm_order;
    }

    @Override
    public void initViews() {
        loadingView = createLoadingView(context);
        // Ping++ logging follows the app's debug setting.
        PingppLog.DEBUG = MyConfig.DebugState;
        Intent intent = getIntent();
        place = intent.getStringExtra("place");
        date = intent.getStringExtra("date");
        guide = (Guide) intent.getSerializableExtra("guide");
        http = new HttpUtil(context);
        TitleBar title = (TitleBar) findViewById(R.id.titlebar_activity_confirm_order);
        title.setLeftText("游伴详情");
        title.setLeftImage(R.drawable.icon_back_white);
        title.setTitleText("确认订单");
        title.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        couponInfo = (TextView) findViewById(R.id.tv_coupon_activity_confirm_order);
        tv_time = (TextView) findViewById(R.id.tv_service_time_finish);
        tv_place = (TextView) findViewById(R.id.place_activity_confirm_order);
        avatar = (CircleImageView) findViewById(R.id.civ_avatar_calendar_finish);
        tv_name = (TextView) findViewById(R.id.tv_nick_calendar_finish);
        tv_income = (TextView) findViewById(R.id.tv_income_finish);
        alipay = (FrameLayout) findViewById(R.id.alipay_activity_confirm_order);
        alipay.setOnClickListener(this);
        wechat = (FrameLayout) findViewById(R.id.wechat_activity_confirm_order);
        wechat.setOnClickListener(this);

    }

    @Override
    public void setupView(Bundle savedInstanceState) {
        // Time, place, guide, price and coupon line are filled only once this request answers.
        previewOrder();
    }

    @Override
    public void onClick(View v) {
        // The two checks are independent, but a clicked view can equal at most one of the two
        // fields.
        if (v == alipay) {
            payment(ALIPAY);
        }
        if (v == wechat) {
            payment(WECHAT);
        }
    }

    private void previewOrder() {
        http.PreviewList(MyApp.getInstance().getCurrentUser().getUser_id(),
                MyApp.getInstance().getCurrentUser().getSessionid(), guide.getGuide_id(),
                date, place, new HttpBase.JsonObjectListener() {
                    @Override
                    public void OnSuccess(JSONObject json) {
                        try {
                            // Any other code leaves the views empty and schedule null; the loading
                            // view is still removed in finally.
                            if (json.getInt("code") == 1) {
                                schedule = new Schedule();
                                schedule.setSchedule_date(json.getString("schedule_date"));
                                schedule.setService_area(json.getString("service_area"));
                                schedule.setGuide_name(json.getString("guide_name"));
                                tv_time.setText(StringUtil.getDate(json.getString("schedule_date")));
                                tv_place.setText(json.getString("service_area"));
                                String avatarURL = json.getString("guide_portrait");
                                Picasso.with(context).load(avatarURL).error(R.drawable.default_avatar).placeholder(R.drawable.default_avatar).into(avatar);
                                tv_name.setText(json.getString("guide_name"));
                                // reservation_final is in hundredths. 12345 gives "RMB 123.45",
                                // and 5 gives "RMB 0.05" because %02d pads the remainder to two
                                // digits.
                                tv_income.setText("RMB " + json.getInt("reservation_final") / 100 + "." + String.format("%02d", json.getInt("reservation_final") % 100));
                                String couponName = null;
                                // isNull is true both for an absent key and for a JSON null, so
                                // either one hides the coupon line.
                                if (!json.isNull("coupon_name"))
                                    couponName = json.getString("coupon_name");
                                if (couponName != null) {
                                    couponInfo.setVisibility(View.VISIBLE);
                                    couponInfo.setText("已使用" + couponName);
                                } else
                                    couponInfo.setVisibility(View.GONE);
                                // Without a code, couponCode keeps its earlier value, which is
                                // null on first load, and payment sends whatever it holds.
                                if (!json.isNull("coupon_code"))
                                    couponCode = json.getString("coupon_code");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            rootContainer.removeView(loadingView);
                        }
                    }

                    @Override
                    public void OnFailure(HttpBase.ErrorCode reason) {
                        // Codes 107, 108 and 11 end the flow with a dialog that leads back to the
                        // main screen. Any other failure offers a reload that repeats this
                        // request.
                        if (reason.getCode() == 107) {
                            showErrorDialog("该档期已被预定");
                        } else if (reason.getCode() == 108) {
                            showErrorDialog("优惠卷已被使用");
                        } else if (reason.getCode() == 11) {
                            showErrorDialog("该旅行社的导购员工全被预约!");
                        } else {
                            showToast("获取订单详情失败！");
                            ShowReLoadView(new OnReloadListener() {
                                @Override
                                public void onReload() {
                                    previewOrder();
                                }
                            });
                        }
                        rootContainer.removeView(loadingView);
                    }
                });
    }

    /**
     * The dialog cannot be dismissed by back or outside taps. Its single button, which opens
     * MyMainActivity and closes this screen, is the only way out.
     */
    private void showErrorDialog(String content) {
        Dialog dialog = DialogUtil.createMessageDialog(context, "提醒", content, "确定", new DialogInterface.OnClickListener() {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //支付页面返回处理
        alipay.setEnabled(true);
        wechat.setEnabled(true);
        // The buttons are re-enabled for every returned result before the request code is checked.
        // Only a RESULT_OK reply to the payment request is read further, so cancel and invalid
        // results simply allow another attempt.
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == RESULT_OK) {
                // pay_result is compared against the four strings listed below; any other value
                // passes every branch without a message.
                String result = data.getExtras().getString("pay_result");
                /* 处理返回值
                 * "success" - 支付成功
                 * "fail"    - 支付失败
                 * "cancel"  - 取消支付
                 * "invalid" - 支付插件未安装
                 */
                if (result.equals("success")) {
                    // 支付成功，进行支付结果的业务逻辑处理
                    showToast("支付成功");
                    // Only guide and schedule_id go to the success screen. The failure branch also
                    // passes the previewed schedule details, coupon code, guide id, date and
                    // place.
                    Intent intentSchedule = new Intent(context, PaySuccessBookActivity.class);
                    intentSchedule.putExtra("guide", guide);
                    intentSchedule.putExtra("schedule_id", schedule_id);
                    startActivity(intentSchedule);
                } else if (result.equals("fail")) {
                    showToast("支付失败");
                    //支付失败
                    Intent intentSchedule = new Intent(context, PayFailedBookActivity.class);
                    intentSchedule.putExtra("guide", guide);
                    intentSchedule.putExtra("schedule_id", schedule_id);
                    intentSchedule.putExtra("service_time", schedule.getSchedule_date());
                    intentSchedule.putExtra("guide_name", schedule.getGuide_name());
                    intentSchedule.putExtra("service_area", schedule.getService_area());
                    intentSchedule.putExtra("couponCode", couponCode);
                    intentSchedule.putExtra("guide_id", guide.getGuide_id());
                    intentSchedule.putExtra("date", date);
                    intentSchedule.putExtra("place", place);
                    startActivity(intentSchedule);
                } else if (result.equals("cancel")) {
                    showToast("支付已取消");
                } else if (result.equals("invalid")) {
                    showToast("未安装支付插件！");
                }
            }
        }

    }

    private void payment(int payType) {
        // Both buttons are disabled so a second order cannot be submitted while one is pending.
        // A reply without a charge, code 12 and the catch-all failure re-enable them. For 107 and
        // 108 they stay disabled because the dialog leaves the screen.
        alipay.setEnabled(false);
        wechat.setEnabled(false);
        charge = null;
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("正在提交订单");
        progressDialog.setCancelable(false);
        progressDialog.show();
        http.PayReservation(SaveUtil.getInValue("user_id"), SaveUtil.getValue("sessionid"), guide.getGuide_id(), date, place, payType, couponCode, new HttpBase.JsonObjectListener() {
            @Override
            public void OnSuccess(JSONObject json) {
                try {
                    //生成订单编号成功，向支付平台申请
                    schedule_id = json.getInt("schedule_id");
                    // payment_status defaults to 0 when absent or null. Only 1 means a charge is
                    // expected, so any other status reaches the "request error" branch with charge
                    // still null.
                    int payment_status = 0;
                    if (!json.isNull("payment_status"))
                        payment_status = json.getInt("payment_status");
                    if (!json.isNull("payment_amount"))
                        json.getInt("payment_amount");

                    if (payment_status == 1) { // 需要付费
                        // getJSONObject throws rather than returning null when pingxx_charge is
                        // missing, so that case also ends in the catch.
                        JSONObject object = json.getJSONObject("pingxx_charge");
                        if (object != null)
                            charge = object.toString();
                    }
                    if (charge == null) {
                        showToast("请求出错！");
                        progressDialog.dismiss();
                        alipay.setEnabled(true);
                        wechat.setEnabled(true);
                    } else {
                        Intent intent = new Intent();
                        String packageName = getPackageName();
                        // The charge goes to an activity addressed by class name inside this app's
                        // own package. Its answer comes back through onActivityResult under
                        // REQUEST_CODE_PAYMENT.
                        ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                        intent.setComponent(componentName);
                        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
                        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("请求出错！");
                    alipay.setEnabled(true);
                    wechat.setEnabled(true);
                } finally {
                    // Runs on every exit from OnSuccess, so the progress dialog also closes after
                    // the payment activity has been started.
                    progressDialog.dismiss();
                }
            }

            @Override
            public void OnFailure(HttpBase.ErrorCode reason) {
                // 107 and 108 are the same booked-slot and used-coupon codes that previewOrder
                // handles. 12 marks a pay type the server reports as not yet available.
                if (reason.getCode() == 107) {
                    progressDialog.dismiss();
                    showErrorDialog("该档期已被预定");
                } else if (reason.getCode() == 108) {
                    progressDialog.dismiss();
                    showErrorDialog("优惠卷已被使用");
                } else if (reason.getCode() == 12) {
                    progressDialog.dismiss();
                    alipay.setEnabled(true);
                    wechat.setEnabled(true);
                    showToast("该支付方式还没开通，敬请期待!");
                } else {
                    progressDialog.dismiss();
                    alipay.setEnabled(true);
                    wechat.setEnabled(true);
                    showToast("提交订单失败" + reason.getMsg());
                }
            }
        });
    }
}
