/*
 * Hosts the registration flow. Each activity instance owns one RegistInfo, and setupView starts
 * the flow by adding InputAccountFragment titled "注册" to the register container. Later fragments,
 * such as PhoneFragment, cast their activity to this class to read and fill that shared object.
 */
package com.zalrevan.sisa.logister;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.ui.BaseActivity;

public class RegisterActivity extends BaseActivity {
    /**
     * Protected so that fragments in this package can reach it through their activity; it lives as
     * long as the activity instance.
     */
    protected RegistInfo registInfo;

    public RegisterActivity() {
        registInfo = new RegistInfo();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    public void initViews() {
    }

    @Override
    public void setupView(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Only the first screen is added here, with no back stack entry, so back from it leaves
        // the activity.
        transaction.add(R.id.contentview_register_activity,//第一个参数表示fragment所在的布局
                InputAccountFragment.newInstance("注册"),//第二个参数表示fragment的对象
                "InputAccountFragment_register");//第三个参数表示fragment对象的标签
        transaction.commit();
    }

    /* 注册流程中各页面共享的注册信息 */
    protected class RegistInfo {
        private String phone_num;
        private String validate_code;
        private String passwd;
        private String user_name;
        /**
         * Holds 0 until setSex is called.
         */
        private int sex;
        private String user_portrait;
		/**
		 * Written and read only through the accessors below; nothing in this class fills it.
		 */
		private String push_token;

        protected String getPush_token() {
			return push_token;
		}

		protected String getPhone_num() {
            return phone_num;
        }

        protected String getValidate_code() {
            return validate_code;
        }

        protected String getPasswd() {
            return passwd;
        }

        protected String getUser_name() {
            return user_name;
        }

        protected int getSex() {
            return sex;
        }

        protected void setPush_token(String push_token) {
			this.push_token = push_token;
		}
        
        protected void setPhone_num(String phone_num) {
            this.phone_num = phone_num;
        }

        protected void setValidate_code(String validate_code) {
            this.validate_code = validate_code;
        }

        protected void setPasswd(String passwd) {
            this.passwd = passwd;
        }

        protected void setUser_name(String user_name) {
            this.user_name = user_name;
        }

        protected void setSex(int sex) {
            this.sex = sex;
        }

        public String getUser_portrait() {
            return user_portrait;
        }

		protected void setUser_portrait(String user_portrait) {
			this.user_portrait = user_portrait;
		}
    }
}
