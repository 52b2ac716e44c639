/*
 * Runs the login screen. It checks that the account is an email or phone number and that the
 * password is valid, makes sure a push registration ID is available, then sends the account, the
 * MD5 of the password and that ID to the server. When the server accepts, it signs the current
 * user into the IM chat service, turns cached push messages into system notifications, loads chat
 * groups and conversations, and saves the account and an encrypted password in private
 * preferences. It then finishes the activity, opening the main screen unless the launching intent
 * set Ordering. It also offers password recovery through a popup menu, and it closes itself when
 * registration returns RESULT_OK.
 */
package com.zalrevan.sisa.logister;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.fragment.BaseFragment;
import com.zalrevan.sisa.reciver.PushReciver;
import com.zalrevan.sisa.ui.MyMainActivity;
import com.zalrevan.sisa.ui.StartServiceActivity;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.LogUtils;
import com.zalrevan.sisa.util.PasswordUtil;
import com.zalrevan.sisa.util.StringUtil;
import com.zalrevan.sisa.util.Tool;
import com.zalrevan.sisa.widget.PopupDialog;
import com.zalrevan.sisa.widget.TitleBar;

import java.util.List;

/**
 * 登陆 Fragment。
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {
	/** 注册完成后结束登录页的requestCode */
	public static final int resultFinish_Login = 3;
	private Button login;
	private EditText account;
	private EditText password;
	private TextView findPassWord;
	private TitleBar title;
	/**
	 * Trimmed password from the most recent login attempt; doLogin receives it as its password
	 * argument.
	 */
	private String pawdStr;
	/**
	 * Read once in initViews from the launching intent; when true, a successful login only
	 * finishes the activity.
	 */
	private boolean ordering;
	/**
	 * Stays true until the user accepts the push retry dialog, and chooses which of the two
	 * no-token branches login takes.
	 */
	private boolean isFirst = true;

	@Override
	public int getLayoutId() {
		return R.layout.fragment_login;
	}

	@Override
	protected void initViews(View view) {
		// 获取 Ordering 标记，为 true 时登陆后不跳转主页
		ordering = getActivity().getIntent()
				.getBooleanExtra("Ordering", false);
		login = (Button) view.findViewById(R.id.bt_fragment_login);
		login.setOnClickListener(this);

		findPassWord = (TextView) view
				.findViewById(R.id.tv_find_pass_fragment_login);
		findPassWord.setOnClickListener(this);

		title = (TitleBar) view.findViewById(R.id.titlebar_fragment_login);
		title.setTitleText("登录");
		title.setLeftText("取消");
		title.setRightText("注册");

		title.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		title.setRightButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						RegisterActivity.class);
				// The request code ties the registration result to onActivityResult, which
				// finishes this screen when registration reports RESULT_OK.
				startActivityForResult(intent, resultFinish_Login);

			}
		});

		Tool.showSoftInput(getActivity());
		account = (EditText) view.findViewById(R.id.account_fragment_login);
		password = (EditText) view.findViewById(R.id.password_fragment_login);
	}

	@Override
	protected void setupViews(Bundle savedInstanceState) {
	}

	@Override
	public void onClick(View v) {
		// The two checks are independent, so a view that matches neither is ignored.
		if (v == login) {
			login();
		}
		if (v == findPassWord) {
			findOption();
		}

	}

	/**
	 * 找回密码方式选择。
	 * <p>{@link PopupDialog}</p>
	 */
	private void findOption() {
		PopupDialog dialog = new PopupDialog(getActivity());
		dialog.addMenuItem("通过手机找回").addMenuItem("通过邮箱找回").show();

		dialog.setMenuListener(new PopupDialog.MenuListener() {
			@Override
			public void onItemSelected(int whichButton) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				// Assumes this fragment was added under the tag LoginFragment, so that hiding it
				// reveals the recovery screen in its place.
				transaction.hide(fragmentManager.findFragmentByTag("LoginFragment"));
				
				switch (whichButton) {
				// 菜单项下标：0 手机找回，1 邮箱找回
				case 0: {
					transaction.add(getId(), InputAccountFragment.newInstance("忘记密码"), "phone");
					break;
				}
				case 1: {
					transaction.add(R.id.contentview_login_activity, InputAccountFragment.newInstance("忘记密码"),"email");
					break;
				}
				}
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// Putting the hide and add on the back stack lets the back key undo both and show
				// the login form again.
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		
	}

	
	 int loginSuccess;
	 /**
	  * Fetched lazily on the first notification and reused for every later one.
	  */
	 private NotificationManager manager;
	 
	/**
	 * Validates in order and stops at the first problem: an account such as "abc", which is
	 * neither email nor phone, gets a toast, and so does an empty or invalid password. Only with a
	 * non-empty push token does it go on to doLogin; otherwise one of two confirm dialogs is
	 * shown.
	 */
	private void login() {
		loginSuccess=0;
		String account_str = account.getText().toString().trim();
		if (!StringUtil.isEmail(account_str) && !StringUtil.isPhone(account_str)) {
			showToast("请输入正确的账号");
		} else {
			pawdStr = password.getText().toString()
					.trim();

			if (TextUtils.isEmpty(pawdStr) || !StringUtil.isPassword(pawdStr)) {
				showToast("请输入有效的密码");
			} else {
				if (HttpBase.push_token != null
						&& !HttpBase.push_token.equals("")) {
					doLogin(account_str, pawdStr);
				} else {
					// First missing-token case: the push service is initialised again and a retry
					// is offered. Accepting stores the registration ID and clears isFirst, so the
					// next tap takes the else branch; declining leaves isFirst true.
					if (isFirst) {
						JPushInterface.init(getContext()
								.getApplicationContext());
						DialogUtil.createConfirmDialog(getActivity(),
								"推送服务绑定失败，是否重试！", "是", "否",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										JPushInterface.init(getContext()
												.getApplicationContext());
										Toast.makeText(getActivity(),
												"正在重新初始化推送服务，请稍后...",
												Toast.LENGTH_SHORT).show();
										HttpBase.push_token = JPushInterface
												.getRegistrationID(getContext());// 推送服务返回的注册ID
										isFirst = false;
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
					} else {
						HttpBase.push_token = JPushInterface
								.getRegistrationID(getContext()
										.getApplicationContext());// 推送服务返回的注册ID
						// If the ID is still empty, a fixed non-empty value is stored so that the
						// login() call from either dialog button passes the token check and
						// reaches doLogin.
						if (TextUtils.isEmpty(HttpBase.push_token)) {
							HttpBase.push_token = "123";
						}
						DialogUtil.createConfirmDialog(getActivity(),
								"Sisa推送暂时不支持您的手机！", "确定", "取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Both buttons run the same retry, so the dialog only
										// informs the user and cannot cancel the login.
										login();
										dialog.dismiss();
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										login();
										dialog.dismiss();
									}
								}).show();
					}
				}
			}
		}
	}

	/**
	 * 实现登陆。
	 * 
	 * @param account_str
	 *            输入的账号。
	 * @param password_str
	 *            输入的密码。
	 */
	private void doLogin(final String account_str, final String password_str) {
		// 隐藏输入法
		Tool.hideSoftInput(getActivity());
		// The progress dialog cannot be cancelled by the user; only the success or failure
		// callbacks below dismiss it.
		HttpUtil http = new HttpUtil(getActivity());
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage("登陆中...");
		dialog.setCancelable(false);
		dialog.show();

		// The server receives the MD5 digest, not the typed password, together with whatever push
		// token is current.
		http.Login(account_str, PasswordUtil.getMD5(password_str),
				HttpBase.push_token, new HttpListener.OnSimpleConnectListener() {
					@Override
					public void OnSuccess() {


						final User user = MyApp.getInstance().getCurrentUser();

						// The IM login and everything after it run only when the current user
						// carries an IM user id.
						final String Im_user_id = user.getIm_user_id();
						// 用IM账号登录环信服务器
						if (Im_user_id!=null) {
							EMChatManager.getInstance().login(Im_user_id,"<im_password>", new EMCallBack() {
								 
								@Override
								public void onSuccess() {
									// Notification and chat loading are posted to the UI thread,
									// while the preference writes and navigation below run
									// directly in the callback.
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											
											// 根据缓存的推送消息创建通知
											sendNotification();
											
											// 加载环信的群组和会话
											EMGroupManager.getInstance().loadAllGroups();
											EMChatManager.getInstance().loadAllConversations();
										}
									});
									// 保存用户名
									MyApp.getInstance().setUserName(user.getUser_name());
									// 密码
									MyApp.getInstance().setPassword("<im_password>");
									// 关掉对话框
									dialog.dismiss();
									// After this log line the account is saved with the encrypted
									// password and the plaintext length, for example 6 for a
									// six-character password.
									LogUtils.i(getClass().getName(), "登陆成功");
									// 记住密码
									rememberAccount(
											account_str,
											PasswordUtil
													.getEncryptedPassword(password_str),
											password_str.length());
									// Whether or not the main screen is opened, the activity is
									// finished right after.
									if (!ordering) {
										Intent intent = new Intent(
												getActivity(),
												MyMainActivity.class);
										startActivity(intent);
									}
									getActivity().finish();
								}

								@Override
								public void onProgress(int progress, String status) {

								}

								@Override
								public void onError(int code, String message) {
									// An IM login failure reports the same way as a server
									// failure, with a toast and the dialog dismissed on the UI
									// thread.
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											showToast("登陆失败");
											// 关掉对话框
											dialog.dismiss();
										}
									});
								}
							});
						}
						
					}
						

					@Override
					public void OnFailure(HttpBase.ErrorCode reason) {
						// A server rejection or network error ends here, so the dialog is closed
						// and the form stays open for another try.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								showToast("登陆失败");
								// 关掉对话框
								dialog.dismiss();
							}
						});
					}
				});
	}

	/**
	 * 在 xml 记住账号密码。
	 * 
	 * @param email
	 *            输入的账号。
	 * @param password
	 *            加密后的密码。
	 * @param passwordCount
	 *            输入密码的位数。
	 */
	private void rememberAccount(String email, String password,
			int passwordCount) {
		// 实例化SharedPreferences对象（参数1：存储文件名字 参数2：模式）
		SharedPreferences mySharePreferences = getActivity()
				.getSharedPreferences("Account", Activity.MODE_PRIVATE);
		// 实例化SharedPreferences.Editor对象
		SharedPreferences.Editor editor = mySharePreferences.edit();
		// 用putString的方法保存数据
		editor.putString("Email", email);
		// The value stored is the output of getEncryptedPassword, not the plaintext and not the
		// MD5 sent to the server.
		editor.putString("Password", password);
		// Holds only the plaintext length, for example 8 for an eight-character password.
		editor.putInt("PasswordCount", passwordCount);
		// 提交当前数据
		editor.commit();
	}
	
	/**
	 * A null list produces nothing; otherwise each cached message becomes one notification, in
	 * list order.
	 */
	private void sendNotification(){
		List<PushReciver.PushMessage> list = 
				MyApp.getInstance().getPushMessage();
		if(list!=null){
			for(PushReciver.PushMessage m:list){
				showNotification(m);
			}
		}
	}
	
	/**
	 * Builds one notification per message. The schedule id serves as both the PendingIntent
	 * request code and the notification id, so two messages with the same schedule id share a
	 * PendingIntent whose extras are updated to the later message, and the later notification
	 * replaces the earlier one.
	 */
	private void showNotification(PushReciver.PushMessage message){
		Context context = getActivity();
		if(manager == null)
			manager = (NotificationManager) 
					context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context,StartServiceActivity.class);
		intent.putExtra("schedule_id", message.getSchedule_id());
		// The whole message travels as an extra next to its schedule id, so the opened activity
		// receives both.
		intent.putExtra("pushmessage", message);
		PendingIntent pi = 
				PendingIntent.getActivity(context, message.getSchedule_id(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		// Auto-cancel removes the notification once it is tapped, and DEFAULT_ALL applies the
		// system sound, vibration and light defaults.
		Notification notification = new NotificationCompat.Builder(context)
		.setAutoCancel(true)
		.setContentTitle("Sisa")
		.setContentText(message.getMessage_content())
		.setDefaults(Notification.DEFAULT_ALL)
		.setSmallIcon(R.drawable.logo)
		.setTicker("提示")
		.setContentIntent(pi)
		.build();
		manager.notify(message.getSchedule_id(), notification);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with the registration request code finishes the screen; any other result
		// or code is ignored.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode){
			case resultFinish_Login:
				getActivity().finish();
				break;
			}
		}
	}
}
