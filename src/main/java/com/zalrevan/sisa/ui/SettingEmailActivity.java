/*
 * Confirms an email binding by showing the address passed in the "email" extra and taking a
 * verification code from the user. It sends that code through HttpUtil.SaveUserInfo together with
 * the current user's name, portrait and sex. On success it stores the new address on the cached
 * User and returns RESULT_OK, which SettingInfoActivity waits for before closing itself. A tap on
 * the title bar returns RESULT_CANCELED instead.
 */
package com.zalrevan.sisa.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.widget.TitleBar;

import org.json.JSONObject;

public class SettingEmailActivity extends BaseActivity {

	private TitleBar titlebar;private TextView tv_email_address_activity_email;
	private Button bt_activity_email;
	private EditText et_email_vcode;
	/**
	 * Read once when the activity is constructed; modifyEmail dereferences it, so a null current
	 * user would throw NullPointerException when the request is built.
	 */
	private User user=MyApp.getInstance().getCurrentUser();
	@Override
	public int getLayoutId() {
		return R.layout.activity_setting_email;
	}

	@Override
	public void initViews() {
		bt_activity_email =(Button) findViewById(R.id.bt_activity_email);
		tv_email_address_activity_email=(TextView)findViewById(R.id.tv_emailaddress_activity_email);
		titlebar =(TitleBar) findViewById(R.id.titlebar_activity_email);
		et_email_vcode=(EditText)findViewById(R.id.et_email_vcode);
	}

	@Override
	public void setupView(Bundle bundle) {
		titlebar.setLeftImage(R.drawable.icon_back_white);
		titlebar.setTitleText("邮箱");
		// The listener goes on the whole title bar rather than a left button, so a tap anywhere on
		// the bar cancels.
		titlebar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		tv_email_address_activity_email.setText(getIntent().getStringExtra("email"));
		bt_activity_email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String vcode=et_email_vcode.getText().toString();
				
				// Only the length is checked here, so any six characters such as "12345a" pass and
				// whether the code is correct is left to the server.
				if (vcode.length()!=6) {
					showToast("请输入六位有效的验证码");
				}else
				{
					modifyEmail(getIntent().getStringExtra("email"), vcode);
				}
			}
		});

	}
	
	private void modifyEmail(final String email,String vcode) {
		final ProgressDialog progress=new ProgressDialog(context);
		progress.setMessage("绑定邮箱中...");
		progress.setCancelable(false);
		progress.show();	
		HttpUtil httpUtil=new HttpUtil(context);
		// The name, portrait and sex are resent unchanged alongside the email and code.
		httpUtil.SaveUserInfo(SaveUtil.getInValue("user_id"), SaveUtil.getValue("sessionid"), email, vcode, user.getUser_name(), user.getUser_portrait(),user.getSex() , new HttpBase.JsonObjectListener() {
			
			@Override
			public void OnSuccess(JSONObject json) {
				progress.dismiss();
				showToast("绑定成功");
				// The in-memory user is updated only after the server accepts the code.
				user.setEmail(email);
				setResult(RESULT_OK);
				finish();
			}
			
			@Override
			public void OnFailure(HttpBase.ErrorCode reason) {
				progress.dismiss();
				// Failure codes pick the message: -4 reports a network problem, 103 reports a
				// wrong code, and any other code gets the generic failure text.
				if (reason.getCode()==-4) {
					Toast.makeText(context, "绑定失败:请检查网络连接!", Toast.LENGTH_LONG).show();
				}else if (reason.getCode()==103) {
					Toast.makeText(context, "绑定失败:验证码错误!", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(context, "绑定失败!", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
