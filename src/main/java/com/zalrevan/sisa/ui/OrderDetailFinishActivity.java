/*
 * Shows the details of a finished service order: the guide's name and avatar, how long the service
 * lasted, the final charge and whether it has been paid. The data is fetched once from the server
 * for the schedule_id passed in the launching Intent. setupView uses the views found in initViews,
 * so it must run after it. The success callback fills each view whose field is present and shows
 * the pay button only for an unpaid order. That button opens ServiceFinishActivity with the same
 * schedule_id.
 */
package com.zalrevan.sisa.ui;

import android.annotation.SuppressLint;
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
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.LogUtils;
import com.zalrevan.sisa.widget.CircleImageView;
import com.zalrevan.sisa.widget.TitleBar;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderDetailFinishActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Status codes compared with Schedule.getPayment_status(). Any other value leaves the status
     * text as laid out and keeps the pay button hidden.
     */
    private static final int PAY_STATUS_NO_PAY = 1;
    private static final int PAY_STATUS_HAS_PAY = 2;

    private HttpUtil mHttpUtil;
    private CircleImageView civ_avatar;
    private TextView tv_guide_name; //导购名字
    private TextView tv_service_time;// 服务时长

    private TextView tv_service_money;// 服务费用

    private TextView tv_pay_status;// 是否支付
    private FrameLayout to_pay;

    private User user;
    private int schedule_id;


    @Override
    public int getLayoutId() {
        return R.layout.activity_order_detail_finish;
    }


    @Override
    public void initViews() {
        TitleBar bar = (TitleBar) findViewById(R.id.titlebar_activity_order_detail_finish);
        bar.setTitleText("订单支付详情");
        bar.setRightImage(R.drawable.icon_message_white);
        bar.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, MessageActivity.class));
            }
        });
        civ_avatar = (CircleImageView) findViewById(R.id.civ_avatar_activity_order_detail_finish);
        tv_guide_name = (TextView) findViewById(R.id.tv_nick_activity_order_detail_finish);
        tv_service_time = (TextView) findViewById(R.id.tv_service_time_finish_activity_order_detail_finish);
        tv_service_money = (TextView) findViewById(R.id.tv_income_activity_order_detail_finish);
        tv_pay_status = (TextView) findViewById(R.id.tv_pay_status_activity_order_detail_finish);
        to_pay = (FrameLayout) findViewById(R.id.go_pay_activity_order_detail_finish);
        // INVISIBLE keeps the button's layout space. Only the success callback reveals it, and
        // only for an unpaid order.
        to_pay.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setupView(Bundle savedInstanceState) {
        to_pay.setOnClickListener(this);

        user = MyApp.getInstance().getCurrentUser();
        mHttpUtil = new HttpUtil(context);
        if (getIntent() != null) {
            // The same schedule_id is used for the server request and is forwarded by the pay
            // button.
            schedule_id = getIntent().getExtras().getInt("schedule_id");
        }
        // The request is asynchronous, so the views show their layout defaults until OnSuccess
        // runs.
        getOrderFromNet();

    }

    @Override
    public void onClick(View v) {
        if (v == to_pay) {
            Intent intent = new Intent(this, ServiceFinishActivity.class);
            intent.putExtra("schedule_id",schedule_id);
            startActivity(intent);
        }
    }


    /**
     * 从网络获取订单详细信息
     */
    private void getOrderFromNet() {
        // Authenticates with the current user's id and session id. Each field is applied only when
        // present, so a missing value leaves that view unchanged rather than blank.
        mHttpUtil.GetScheduleInfo(user.getUser_id(), user.getSessionid(), schedule_id, new HttpListener.OnEntityConnectListener<Schedule>() {

            @Override
            public void OnSuccess(Schedule schedule) {
                //导游昵称
                if (schedule.getGuide_name() != null) {
                    tv_guide_name.setText(schedule.getGuide_name());

                }
                //导游头像
                if (schedule.getGuide_portrait() != null) {
                    Picasso.with(context).load(schedule.getGuide_portrait()).placeholder(R.drawable.default_avatar)
                            .error(R.drawable.default_avatar)
                            .into(civ_avatar);
                }
                //服务费用
                if (schedule.getService_charge_final() != 0) {
                    // The charge is an integer count of hundredths: 12345 shows as "RMB 123.45"
                    // and 5 as "RMB 0.05", because %02d pads the remainder. A charge of zero skips
                    // this and leaves the text untouched.
                    int money_final = schedule.getService_charge_final();
                    tv_service_money.setText("RMB " + money_final / 100 + "." + String.format("%02d", money_final % 100));
                }
                //服务时长
                if (schedule.getService_start_time() != null && schedule.getService_end_time() != null) {
                    // Needs both timestamps. If either is missing, the duration view keeps its
                    // layout text.
                    calculateServiceTime(schedule.getService_start_time(), schedule.getService_end_time());

                }
                //支付状态
                if (PAY_STATUS_HAS_PAY == schedule.getPayment_status()) {
                    tv_pay_status.setText(R.string.has_pay);
                } else if (PAY_STATUS_NO_PAY == schedule.getPayment_status()) {
                    tv_pay_status.setText(R.string.no_pay);
                    to_pay.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void OnFailure(HttpBase.ErrorCode errorCode) {
                showToast("获取数据失败,请检查网络连接");
                LogUtils.e(OrderDetailFinishActivity.class.getSimpleName(), errorCode.getMsg());
            }
        });
    }

    /**
     * 计算服务时间
     */
    @SuppressLint("SimpleDateFormat")
    private void calculateServiceTime(String startTime, String endTime) {

        // Both strings must match this pattern. If either fails to parse, both dates fall back to
        // the current time, so the duration shows as about zero.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date start = null;
        Date end = null;
        try {
            start = format.parse(startTime);
            end = format.parse(endTime);
        } catch (ParseException e) {
            e.printStackTrace();
            start = new Date();
            end = new Date();
        }
        long milliTime = end.getTime() - start.getTime();
        // Whole days are taken out first and shown as 24 hours each. For example, 93,784,000 ms
        // splits into 1 day, 2 h, 3 min and 4 s, and shows as 26时3分4秒.
        long days = milliTime / (24 * 60 * 60 * 1000);
        // Each part subtracts the larger units already taken before dividing. If end is before
        // start, every part comes out negative.
        long hour = (milliTime - days * (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long min = (milliTime - days * (24 * 60 * 60 * 1000) - hour * (60 * 60 * 1000)) / (60 * 1000);
        long sec = (milliTime - days * (24 * 60 * 60 * 1000) - hour * (60 * 60 * 1000) - min * (60 * 1000)) / 1000;
        tv_service_time.setText((days * 24 + hour) + "时" + min + "分" + sec + "秒");
    }
}
