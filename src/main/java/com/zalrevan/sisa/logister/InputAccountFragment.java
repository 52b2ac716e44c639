/*
 * Reads a phone number or email address and starts either registration or a forgotten-password
 * flow, chosen by the "TitleName" argument. Registration needs a push token and stores the account
 * in RegisterActivity's registInfo. A phone number opens PhoneFragment directly, while an email
 * first requests a code through HttpUtil and opens EmailFragment on success. For a reset, the tag
 * ("phone" or "email") picks the account kind, which is stored in a fresh LoginActivity.ResetPwd.
 * Each next step goes into this fragment's container on the back stack, and the HTTP queue stops
 * when the view is destroyed.
 */
package com.zalrevan.sisa.logister;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.fragment.BaseFragment;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.StringUtil;
import com.zalrevan.sisa.util.Tool;
import com.zalrevan.sisa.widget.TitleBar;

import org.json.JSONObject;

public class InputAccountFragment extends BaseFragment implements View.OnClickListener {

	private String titleName;
	private EditText account;
	private Button button;
	private TitleBar title;
	/**
	 * Created in onCreate from the fragment's context; its queue is stopped in onDestroyView.
	 */
	private HttpUtil httpUtil;

	public InputAccountFragment() {
	}

	public static InputAccountFragment newInstance(String titleName) {

		Bundle bundle = new Bundle();
		bundle.putString("TitleName", titleName);
		InputAccountFragment contentFragment = new InputAccountFragment();
		contentFragment.setArguments(bundle);

		return contentFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		httpUtil = new HttpUtil(getContext());

		Bundle bundle = getArguments();
		if (bundle.getString("TitleName") != null) {
			titleName = bundle.getString("TitleName");
		}

	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_input_account;
	}

	@Override
	protected void initViews(View rootView) {
		title = (TitleBar) rootView
				.findViewById(R.id.titlebar_fragment_input_account);
		title.setTitleText(titleName);
		title.setLeftImage(R.drawable.icon_back_white);
		title.setLeftText("返回");
		account = (EditText) rootView
				.findViewById(R.id.edit_fragment_input_account);
		// Only the forgot-password screen changes the hint, and only for the "phone" and "email"
		// tags; in every other case the layout's own hint stays.
		if (titleName.equals("忘记密码")) {
			if (getTag().equals("phone")) {
				account.setHint("请输入手机号码");
			} else if (getTag().equals("email")) {
				account.setHint("请输入邮箱地址");
			}
		}

		button = (Button) rootView
				.findViewById(R.id.register_fragment_input_account);
		// The label is the register text on the register screen and the send-code text for any
		// other title.
		if (titleName.equals("注册")) {
			button.setText("注册");
		} else {
			button.setText("发送验证码");
		}
		button.setOnClickListener(this);
		title.setLeftButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

	}

	@Override
	protected void setupViews(Bundle savedInstanceState) {
	}

	@Override
	public void onClick(View v) {
		if (v == button) {
			// The title is read again from the arguments, not from titleName. A title matching
			// neither value makes the click do nothing.
			if (getArguments().getString("TitleName").equals("忘记密码")) {
				whenForgetPassword();
			} else if (getArguments().getString("TitleName").equals("注册")) {
				whenRegiser();
			}
		}
	}

	/**
	 * Offered when no push token is available. Confirming re-initialises and resumes JPush but
	 * does not repeat the registration, so the user presses the button again afterwards.
	 */
	private void showReTryDialog(final Context context) {
		DialogUtil
				.createConfirmDialog(context, "推送绑定失败！是否重试？", "是", "否",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								JPushInterface.init(context);
								JPushInterface.resumePush(context);
								Toast.makeText(context, "正在重新初始化推送服务，请稍后...",
										Toast.LENGTH_LONG).show();
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * The transaction is opened and this fragment hidden before any check; it is committed only on
	 * a path that adds a next fragment.
	 */
	private void whenRegiser() {
		final FragmentManager fragmentManager = getFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.hide(this);
		final RegisterActivity.RegistInfo regist = ((RegisterActivity) getActivity()).registInfo;
		// The field holds whichever account was typed, phone or email. EmailFragment later reads
		// it back as the address to display.
		regist.setPhone_num(account.getText().toString().trim());
		// Registration goes on only with a non-null, non-empty push token; otherwise the retry
		// dialog appears.
		if (HttpBase.push_token != null && !HttpBase.push_token.equals("")) {
			regist.setPush_token(HttpBase.push_token);
			// A phone number is checked and kept trimmed.
			if (StringUtil.isPhone(account.getText().toString().trim())) {
				// A phone number needs no request here and goes straight to PhoneFragment under
				// the "PhoneFragment_Register" tag.
				fragmentTransaction.add(this.getId(), PhoneFragment.newInstance("验证身份"),
						"PhoneFragment_Register");
				regist.setPhone_num(account.getText().toString().trim());
				fragmentTransaction
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.addToBackStack(null); // 按返回键可以使fragment
															// 的view销毁并恢复到之前操作（隐藏，显示，替换等）之前的界面，但该fragment
															// 实体仍然存在。
				fragmentTransaction.commit();
			} else if (!StringUtil.isEmail(account.getText().toString())) {
				// Reached when the text is neither a phone number nor an email address.
				Toast.makeText(getContext(), "请输入正确的邮箱或手机号码", Toast.LENGTH_LONG)
						.show();
			} else {
				regist.setPhone_num(account.getText().toString());
				final ProgressDialog pd = new ProgressDialog(getContext());
				pd.setMessage("发送验证码中...");
				pd.show();
				httpUtil.GetValidateCode(null, regist.getPhone_num(),
						new HttpBase.JsonObjectListener() {
							@Override
							public void OnSuccess(JSONObject json) {
								Tool.hideSoftInput(getActivity());
								pd.dismiss();
								// The transaction opened at the start of the method, with this
								// fragment already hidden, is finished here only after the code
								// was sent. It adds EmailFragment under the tag that selects its
								// register flow.
								fragmentTransaction.add(getId(),
										EmailFragment.newInstance("验证身份"),
										"EmailFragment_Register");
								fragmentTransaction
										.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
								fragmentTransaction.addToBackStack(null); // 按返回键可以使fragment
																			// 的view销毁并恢复到之前操作（隐藏，显示，替换等）之前的界面，但该fragment
																			// 实体仍然存在。
								fragmentTransaction.commit();
							}

							@Override
							public void OnFailure(HttpBase.ErrorCode reason) {
								Tool.hideSoftInput(getActivity());
								pd.dismiss();
								Toast.makeText(getContext(), "验证码发送失败",
										Toast.LENGTH_LONG).show();
							}

						});
			}
		} else {
			showReTryDialog(getActivity());
		}
	}

	private void whenForgetPassword() {
		((LoginActivity) getActivity()).resetPwd = ((LoginActivity) getActivity()).new ResetPwd();
		if (getTag().equals("phone")) {
			String phone = account.getText().toString().trim();
			if (!StringUtil.isPhone(phone)) {
				Toast.makeText(getContext(), "请输入有效的手机号码", Toast.LENGTH_LONG)
						.show();
			} else {
				((LoginActivity) getActivity()).resetPwd.setData(phone);
				final FragmentManager fragmentManager = getFragmentManager();
				final FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.hide(this);
				// For a phone number no request is sent here; the next step is PhoneFragment under
				// "PhoneFragment_ResetPwd".
				fragmentTransaction.add(this.getId(),
						PhoneFragment.newInstance("忘记密码"),
						"PhoneFragment_ResetPwd");
				fragmentTransaction
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		} else if (getTag().equals("email")) {
			String email = account.getText().toString().trim();
			if (!StringUtil.isEmail(email)) {
				Toast.makeText(getContext(), "请输入有效的邮箱地址", Toast.LENGTH_LONG)
						.show();
			} else {
				final ProgressDialog pd = new ProgressDialog(getContext());
				pd.setMessage("发送验证码中...");
				pd.show();
				((LoginActivity) getActivity()).resetPwd.setData(email);// 保存email信息
				// The email is saved in resetPwd before the request, so EmailFragment can display
				// the same address the code was sent to.
				httpUtil.GetValidateCode(null, email,
						new HttpBase.JsonObjectListener() {

							@Override
							public void OnSuccess(JSONObject json) {
								pd.dismiss();
								Tool.hideSoftInput(getActivity());
								// The transaction is built inside the callback. The outer fragment
								// is named explicitly because this would refer to the listener.
								final FragmentManager fragmentManager = getFragmentManager();
								final FragmentTransaction fragmentTransaction = fragmentManager
										.beginTransaction();
								fragmentTransaction.hide(InputAccountFragment.this);
								fragmentTransaction
										.add(getId(),
												EmailFragment.newInstance("忘记密码"),
												"EmailFragment_ResetPwd");
								fragmentTransaction
										.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
								fragmentTransaction.addToBackStack(null);
								fragmentTransaction.commit();
							}

							@Override
							public void OnFailure(HttpBase.ErrorCode reason) {
								Tool.hideSoftInput(getActivity());
								pd.dismiss();
								Toast.makeText(getContext(), "验证码发送失败",
										Toast.LENGTH_LONG).show();
							}
						});
			}
		}

	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Guarded because httpUtil is assigned only in onCreate.
		if (httpUtil != null) {
			httpUtil.StopQueue();
		}
	}
}
