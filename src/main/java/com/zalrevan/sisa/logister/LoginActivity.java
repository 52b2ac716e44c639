/*
 * Hosts the login screens. On setup it places LoginFragment into the content container, and it
 * keeps the ResetPwd state that the forgot-password fragments share through getActivity().
 */
package com.zalrevan.sisa.logister;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.ui.BaseActivity;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Replaced with a new instance each time InputAccountFragment starts a reset; that fragment
     * and EmailFragment then fill it in.
     */
    protected ResetPwd resetPwd;

	@Override
	public int getLayoutId() {
		return R.layout.activity_login;
	}

	@Override
	public void initViews() {
	}

	@Override
	public void setupView(Bundle savedInstanceState) {
		FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.contentview_login_activity, new LoginFragment(), "LoginFragment");
        fragmentTransaction.commit();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Holds the reset target in data, either a phone number or an email, and the entered
	 * verification code in vcode.
	 */
	protected class ResetPwd{
		private String data;
		private String vcode;
		protected String getData(){
			return data;
		}

		protected String getVcode(){
			return vcode;
		}

		protected void setData(String data){
			this.data = data;
		}

		protected void setVcode(String vcode){
			this.vcode = vcode;
		}
	}
}
