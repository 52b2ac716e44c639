/*
 * Edits either the nickname or the email, chosen by the "title" extra: "昵称" selects nickname mode
 * and any other value selects email mode. Nickname mode saves through SaveUserInfo with null email
 * and code, updates the cached User, and returns RESULT_OK with the name in "Setting_Nick". Email
 * mode reuses the same text field for an address and asks the server to send a code. It then
 * starts SettingEmailActivity with request code 0. This screen returns RESULT_OK only after that
 * child returns RESULT_OK.
 */
package com.zalrevan.sisa.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.util.StringUtil;
import com.zalrevan.sisa.widget.TitleBar;

import org.json.JSONObject;

/**
 * @Package com.zalrevan.sisa.ui
 * @Description:更改昵称或邮箱
 */
public class SettingInfoActivity extends BaseActivity {
	
	/**
	 * Read at construction for filling in the nickname; SetNickName reads the current user again
	 * at call time.
	 */
	private User user=MyApp.getInstance().getCurrentUser();
	

	/**
	 * @Fields mTitle : 标题栏
	 */
	private TitleBar mTitle;
	/**
	 * @Fields mNickName : 更改昵称输入框
	 */
	private EditText mNickName;
	private Button bt_email_submit;
	private TextView tv_setting_email;
	private static final int RESULT_SETTING_NICK = 2;

	@Override
	public int getLayoutId() {
		return R.layout.activity_setting_nickname;
	}

	@Override
	public void initViews() {
		mTitle = (TitleBar) findViewById(R.id.tb_title_setting_nickname_activity);
		mNickName=(EditText) findViewById(R.id.et_nickname_setting_nickname_activity);
		tv_setting_email=(TextView)findViewById(R.id.tv_setting_email);
		bt_email_submit=(Button)findViewById(R.id.bt_email_submit);

	}

	@Override
	public void setupView(Bundle saveInstanceStatus) {
		// The "title" extra must be present, because calling equals on a missing (null) value
		// throws NullPointerException.
		if (getIntent().getStringExtra("title").equals("昵称")) {
			
		
		mTitle.setTitleText("昵称");
		mTitle.setLeftImage(R.drawable.icon_back_white);
		mTitle.setLeftText("资料");
		mTitle.setRightText("保存");
		String nick=user.getUser_name();
		mNickName.setText(nick);
		// Places the cursor after the existing nickname so typing appends to it.
		mNickName.setSelection(nick.length());
		// Caps input at 10 characters.
		mNickName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

		mTitle.setLeftButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//返回修改界面，finish掉本界面
				onBackPressed();
			}
			
		});
		mTitle.setRightButtonClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The text is trimmed before the check, so input of only spaces is rejected as
				// empty.
				if (!TextUtils.isEmpty(mNickName.getText().toString().trim())) {
	
					//上传到服务器返回给个人资料界面
					SetNickName(mNickName.getText().toString().trim());
				} else {
					showToast("内容不能为空!");
				}
			}
			
		
		
		});
		}else
		{
			// Email mode reuses the nickname EditText as the address field and shows the hidden
			// hint text and submit button.
			mNickName.setHint("您的邮箱");
			mTitle.setTitleText("邮箱");
			mTitle.setLeftImage(R.drawable.icon_back_white);
			tv_setting_email.setVisibility(View.VISIBLE);
			bt_email_submit.setVisibility(View.VISIBLE);
			mTitle.setLeftButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//返回修改界面，finish掉本界面
					onBackPressed();
				}
				
			});
			bt_email_submit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The address is sent untrimmed, exactly as typed.
					final String		email=mNickName.getText().toString();
					if (!StringUtil.isEmail(email)) {
						showToast("请输入有效的邮箱地址");
					}else
					{
						sendEmailVcode(email);	
					}
					
				}
			});
		}
	}
	
	
	private void SetNickName(final String Nick_Name)
	{
		
		HttpUtil httpUtil=new HttpUtil(context);
		// This local user shadows the field and is fetched at save time, so it is the same object
		// later updated with the new name.
		final User user=MyApp.getInstance().getCurrentUser();
		// Email and verification code are null because this mode changes only the name; the
		// current portrait and sex are passed along unchanged.
		httpUtil.SaveUserInfo(SaveUtil.getInValue("user_id"), SaveUtil.getValue("sessionid"), null, null,Nick_Name, user.getUser_portrait(),user.getSex() , new HttpBase.JsonObjectListener() {
			
			@Override
			public void OnSuccess(JSONObject json) {
				showToast("修改信息成功");
				user.setUser_name(Nick_Name);
				Intent intent_result = new Intent();
				// Reads the field again rather than using Nick_Name; both hold the same trimmed
				// text unless the field was edited while the request was running.
				intent_result.putExtra("Setting_Nick", mNickName.getText()
						.toString().trim());
				setResult(RESULT_OK,intent_result);
				finish();
			}
			
			@Override
			public void OnFailure(HttpBase.ErrorCode reason) {
				showToast("修改信息失败");
			}
		});
	}
	private void sendEmailVcode(final String email) {
		final ProgressDialog progress=new ProgressDialog(context);
		progress.setMessage("发送验证码中...");
		progress.setCancelable(false);
		progress.show();	
		HttpUtil httpUtil=new HttpUtil(context);
		// The first argument is null and the address goes in the second slot.
		httpUtil.GetValidateCode(null, email, new HttpBase.JsonObjectListener() {
			
			@Override
			public void OnSuccess(JSONObject json) {
				progress.dismiss();
				Intent intent=new Intent(SettingInfoActivity.this,SettingEmailActivity.class);
				intent.putExtra("email", email);
				// Request code 0 is the value onActivityResult matches to close this screen.
				startActivityForResult(intent, 0);
				
				showToast("发送验证码成功");
			}
			
			@Override
			public void OnFailure(HttpBase.ErrorCode reason) {
				progress.dismiss();
				showToast("发送验证码失败");
			}
		});
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the code and RESULT_OK must match, so a cancelled email confirmation leaves this
		// screen open for another try.
		if (resultCode==RESULT_OK) {
			if (requestCode==0) {
				setResult(RESULT_OK);
				finish();
			}
		}
		
	}

}
