/*
 * Lets the user accept or refuse a guide's request to start service on a schedule. It is opened
 * from a push notification whose extras carry schedule_id and the PushMessage. setupView fetches
 * the schedule and fills in the guide's name, avatar and charge text. Both buttons stay disabled
 * until the fetch returns a nonzero hourly charge. Accepting sets result code 4 and opens
 * MapChatActivity with the schedule, while refusing just finishes. Either choice is sent to the
 * server with the current user's id and session.
 */
package com.zalrevan.sisa.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.Schedule;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.reciver.PushReciver;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.LogUtils;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.widget.CircleImageView;
import com.zalrevan.sisa.widget.TitleBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StartServiceActivity extends BaseActivity implements View.OnClickListener {

	public static final int Result_code = 4;
	private int schedule_id;
	private TextView tv_guide_name;
	private TextView tv_apply_start;
	private TextView tv_tip;
	private CircleImageView civ_avatar;
	private Button accept;
	private Button refuse;
	private HttpUtil mHttpUtil;
	private User user;
	/**
	 * Starts as an empty Schedule and is replaced by the fetched one, which is then passed on to
	 * MapChatActivity.
	 */
	private Schedule schedule;

	@Override
	public int getLayoutId() {
		return R.layout.activity_start_service;
	}

	@Override
	public void initViews() {
		schedule=new Schedule();
		accept = (Button) findViewById(R.id.btn_accept_activity_start_service);
		accept.setOnClickListener(this);
		refuse = (Button) findViewById(R.id.btn_refuse_activity_start_service);
		refuse.setOnClickListener(this);
		TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar_activity_start_service);
		titleBar.setTitleText("开始服务");
		titleBar.setRightImage(R.drawable.icon_message_white);
		titleBar.setRightButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, MessageActivity.class));
			}
		});
		tv_guide_name = (TextView) findViewById(R.id.tv_nick_activity_start_service);
		tv_apply_start = (TextView) findViewById(R.id.tv_apply_start);
		tv_tip = (TextView) findViewById(R.id.tv_tip_activity_start_service);
		civ_avatar = (CircleImageView) findViewById(R.id.civ_avatar_activity_start_service);
		// Stay disabled until getScheduleDataFromNet gets a schedule with a nonzero hourly charge,
		// so accept and refuse cannot be sent before the schedule is known.
		accept.setEnabled(false);
		refuse.setEnabled(false);
	}

	@Override
	public void setupView(Bundle savedInstanceState) {
		if (getIntent() != null) {
			schedule_id = getIntent().getExtras().getInt("schedule_id");
		}
		// Accept and refuse send this user's id and session, while the fetch reads them from
		// SaveUtil.
		user = MyApp.getInstance().getCurrentUser();
		mHttpUtil = new HttpUtil(context);
		getScheduleDataFromNet();
		PushReciver.PushMessage message= (PushReciver.PushMessage) getIntent().getSerializableExtra("pushmessage");
		// Removes the message from the app's pending push list so it is not posted again.
		MyApp.getInstance().getPushMessage().remove(message);//退出消除
	}

	@Override
	public void onClick(View v) {
		if (v == accept) {
			applyService();
		}
		if (v == refuse) {
			refuseService();
		}
	}


	private void getScheduleDataFromNet() {
		// On failure the buttons stay disabled, so the user can only leave the screen.
		mHttpUtil.GetScheduleInfo(SaveUtil.getInValue("user_id"), SaveUtil.getValue("sessionid"), schedule_id, new HttpListener.OnEntityConnectListener<Schedule>() {
			@Override
			public void OnSuccess(Schedule s) {
				schedule = s;
				if (s.getGuide_portrait() != null) {
					Picasso.with(context).load(s.getGuide_portrait()).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(civ_avatar);
				}
				if (s.getGuide_name() != null) {
					String guide_name = s.getGuide_name();
					tv_guide_name.setText(guide_name);
					tv_apply_start.setText(guide_name + " 申请开始服务");
				}
				if (s.getService_charge_per_hour() != 0) {
					tv_tip.setText(createSpannableString(s.getService_charge_instruction()));
					accept.setEnabled(true);
					refuse.setEnabled(true);
				}
			}

			@Override
			public void OnFailure(HttpBase.ErrorCode reason) {
				LogUtils.e("StartServiceActivity", reason.getMsg());
				showToast("获取数据失败");
			}
		});


	}

	// 将文本中的数字部分标为主题色
	private SpannableStringBuilder createSpannableString(String str) {
		// sign gets pairs of start and inclusive-end indices for each run of digits. For "a12b3"
		// it becomes [1,2,4,4], giving coloured spans [1,3) and [4,5).
		char[] strs = str.toCharArray();
		List<Integer> sign = new ArrayList<>();
		boolean isFirst = true;
		boolean isLast = false;
		for (int i = 0; i < strs.length; i++) {
			char chs = strs[i];
			if (chs >= '0' && chs <= '9') {
				if (isFirst) {
					sign.add(i);
					isFirst = false;
					isLast = true;
				}
			} else {
				if (isLast) {
					sign.add(i - 1);
					isFirst = true;
					isLast = false;
				}
			}
		}
		// Closes a digit run that reaches the end of the string, so sign always holds an even
		// number of entries.
		if (isLast) {
			sign.add(strs.length - 1);
		}
		SpannableStringBuilder styleBuilder = new SpannableStringBuilder(str);
		int color = getResources().getColor(R.color.color_colorPrimary);
		for (int i = 0; i < sign.size(); i += 2) {
			styleBuilder.setSpan(new ForegroundColorSpan(color), sign.get(i), sign.get(i + 1) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return styleBuilder;
	}


	private void applyService() {
		mHttpUtil.StartService(user.getUser_id(), user.getSessionid(), schedule_id, new HttpBase.JsonObjectListener() {
			@Override
			public void OnSuccess(JSONObject json) {
				showToast("接受开始服务成功");
				// The result is set before finish so the calling activity gets code 4.
				StartServiceActivity.this.setResult(Result_code);//传递Result_code
				finish();
				Intent intent=new Intent(context,MapChatActivity.class);
				intent.putExtra("schedule",schedule);
				startActivity(intent);
			}

			@Override
			public void OnFailure(HttpBase.ErrorCode reason) {
				showToast("接受开始服务失败");
				LogUtils.e("StartServiceActivity", reason.getMsg());
			}
		});
	}


	private void refuseService() {
		mHttpUtil.RefuseStartService(user.getUser_id(), user.getSessionid(), schedule_id, new HttpBase.JsonObjectListener() {
			@Override
			public void OnSuccess(JSONObject json) {
				showToast("您拒绝了开始服务!");
				finish();
			}

			@Override
			public void OnFailure(HttpBase.ErrorCode reason) {
				showToast("拒绝开始服务失败");
				LogUtils.e("StartServiceActivity", reason.getMsg());
			}
		});
	}
}
