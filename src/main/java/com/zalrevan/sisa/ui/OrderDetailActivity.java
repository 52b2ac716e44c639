package com.zalrevan.sisa.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.zalrevan.sisa.util.LogUtils;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.Schedule;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.widget.CircleImageView;
import com.zalrevan.sisa.widget.OrderPopupDialog;
import com.zalrevan.sisa.widget.TitleBar;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * 订单详情页面
 */
public class OrderDetailActivity extends BaseActivity {
    private TitleBar mTitle;
    private CircleImageView civ_avatar;
    private TextView tv_name, tv_place, tv_time, tv_cancel_order;
    private HttpUtil mHttpUtil;
    private Calendar scheduleCalendar=Calendar.getInstance();
    private int schedule_id=-1;
    private OrderPopupDialog mPopupDialog;
    public static final int RESULT_CANCEI_ORDER=2;

    @Override
    public int getLayoutId() {
        return R.layout.activity_order_detail;
    }

    @Override
    public void initViews() {
        mHttpUtil = new HttpUtil(context);
        mPopupDialog = new OrderPopupDialog(context);
        tv_name = (TextView) findViewById(R.id.tv_name_guide);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_place = (TextView) findViewById(R.id.tv_place);
        tv_cancel_order = (TextView) findViewById(R.id.tv_cancel_order);
        civ_avatar = (CircleImageView) findViewById(R.id.civ_avatar_guide);
        mTitle = (TitleBar) findViewById(R.id.tb_activity_order_detail);
        mTitle.setTitleText("订单详情");
        mTitle.setLeftText("返回");
        mTitle.setLeftImage(R.drawable.icon_back_white);
        mTitle.setRightImage(R.drawable.icon_message_white);

        mTitle.setLeftButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mTitle.setRightButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderDetailActivity.this, MessageActivity.class);
                startActivity(intent);
            }
        });
        tv_cancel_order.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPopupDialog.show();
            }
        });
    }

    @Override
    public void setupView(Bundle savedInstanceState) {
        Schedule schedule = (Schedule) getIntent().getExtras().getSerializable("schedule");
        if(schedule!=null){
            if (schedule.getSchedule_date()!=null) {
                scheduleCalendar.setTime(string2Date(schedule.getSchedule_date()));
                tv_time.setText(getScheduleYear()+"年"+getScheduleMonth()+"月"+getScheduleDay()+"日");
            }
            if (schedule.getService_area()!=null) {
                tv_place.setText(schedule.getService_area());
            }
            if (schedule.getGuide_name() != null) {
                tv_name.setText(schedule.getGuide_name());
            }

            if (schedule.getGuide_portrait() != null) {
                Picasso.with(context).load(schedule.getGuide_portrait())
                        .placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar)
                        .into(civ_avatar);
            }
            schedule_id=schedule.getSchedule_id();
        }
        Calendar now=Calendar.getInstance();
        if(calculateDays(scheduleCalendar.getTime(), now.getTime())<30){
            mPopupDialog.addMenuItem("距离行程开始时间小于30天，此时取消订单将无法获得全额退款")
                    .addMenuItem("查看用户协议")
                    .addMenuItem("确定取消");
        }else if(calculateDays(scheduleCalendar.getTime(), now.getTime())>=30){
            mPopupDialog.addMenuItem("您的预约金将在几个工作日内全额退回")
                    .addMenuItem("查看用户协议")
                    .addMenuItem("确定取消");
        }
        

        mPopupDialog.setMenuListener(new OrderPopupDialog.MenuListener() {

            @Override
            public void onItemSelected(int position) {
                if (1 == position) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showToast("请联系工作人员");
                        }
                    },210);

                } else if (2 == position) {
                    cancelOrder();

                }
            }
        });

    }
    
    @SuppressLint("SimpleDateFormat") 
    private Date string2Date(String str){
    	SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
    	Date date;
		try {
			date = format.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			date=new Date();
		}
    	return date;
    }
    
    private int getScheduleYear(){
    	return scheduleCalendar.get(Calendar.YEAR);
    }
    
    private int getScheduleMonth(){
    	return scheduleCalendar.get(Calendar.MONTH)+1;
    }
    
    private int getScheduleDay(){
    	return scheduleCalendar.get(Calendar.DAY_OF_MONTH);
    }

    private void cancelOrder() {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("正在取消订单...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        mHttpUtil.CancelOrder(SaveUtil.getInValue("user_id"),
                SaveUtil.getValue("sessionid"), schedule_id, new HttpBase.JsonObjectListener() {
                    @Override
                    public void OnSuccess(JSONObject json) {
                        progressDialog.dismiss();
                        int position = getIntent().getIntExtra("Position", -1);
                        Intent intent = new Intent();
                        intent.putExtra("CancelPosition", position);
                        setResult(RESULT_CANCEI_ORDER, intent);
                        showToast("订单取消成功");
                        String parent = getIntent().getStringExtra("Parent");
                        if (parent != null && parent.equals("PaySuccessBook")) {
                            startActivity(new Intent(context, MyMainActivity.class));
                            finish();
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void OnFailure(HttpBase.ErrorCode reason) {
                        progressDialog.dismiss();
                        LogUtils.e("cancel", reason.getMsg());
                        showToast("订单取消失败");

                    }
                });
    }
    
	//计算days 
	private int calculateDays(Date date1,Date date2){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date1);
		int year1 = calendar.get(Calendar.YEAR);
		int day1 = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.setTime(date2);
		int year2 = calendar.get(Calendar.YEAR);
		int day2 = calendar.get(Calendar.DAY_OF_YEAR);
		// 跨年时补上中间各年的天数
		while (year2 < year1) {
			calendar.set(Calendar.YEAR, year2);
			day1 += calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
			year2++;
		}
		while (year1 < year2) {
			calendar.set(Calendar.YEAR, year1);
			day2 += calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
			year1++;
		}
		return day1 - day2;
	}
}
