/*
 * Collects the six-character verification code sent to an email address and then moves on to
 * password setting, for either registration or password reset. The fragment's tag chooses the
 * flow. With "EmailFragment_Register" it reads the address from RegisterActivity's registInfo and
 * stores the code there; with any other tag it uses LoginActivity's resetPwd. On a valid code it
 * hides itself and adds or re-shows a SetPasswordFragment in the same container, putting the
 * change on the back stack.
 */
package com.zalrevan.sisa.logister;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.fragment.BaseFragment;
import com.zalrevan.sisa.util.Tool;
import com.zalrevan.sisa.widget.TitleBar;

/**
 * Email fragment
 */
public class EmailFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Title for the title bar; it stays empty when the arguments carry no "TitleName".
     */
    private String titleName = "";
    private EditText email_vcode;
    private Button verify;
    private TitleBar title;

    /**
     * Public and empty so the framework can recreate the fragment; the arguments must come from
     * newInstance.
     */
    public EmailFragment() {

    }

    /* create instance with the title passed in the arguments bundle */
    public static EmailFragment newInstance(String titleName) {

        Bundle bundle = new Bundle();
        bundle.putString("TitleName", titleName);
        EmailFragment contentFragment = new EmailFragment();
        contentFragment.setArguments(bundle);

        return contentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is expected to be non-null, which holds when the fragment is built through
        // newInstance.
        Bundle bundle = getArguments();
        if (bundle.getString("TitleName") != null) {
            titleName = bundle.getString("TitleName");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_logister_email;
    }

    @Override
    protected void initViews(View rootView) {
        //隐藏软键盘
        Tool.hideSoftInput(getActivity());
        //实例化Views
        TextView email = (TextView) rootView.findViewById(R.id.tv_emailaddress_fragment_logister_email);
        // The tag given when the fragment was added decides which host activity is cast to. Any
        // tag other than the register one assumes LoginActivity is the host.
        if(getTag().equals("EmailFragment_Register")){
            // For registration, registInfo's phone-number field holds the email address, because
            // InputAccountFragment stores the email there before requesting the code.
            email.setText(((RegisterActivity) getActivity()).registInfo.getPhone_num());
        } else{
            email.setText(((LoginActivity)getActivity()).resetPwd.getData());
        }
        email_vcode = (EditText) rootView.findViewById(R.id.regist_email_vcode);
        verify = (Button)rootView.findViewById(R.id.bt_fragment_logister_email);
        verify.setOnClickListener(this);
        title = (TitleBar)rootView.findViewById(R.id.titlebar_fragment_logister_email);
        title.setTitleText(titleName);
        title.setLeftImage(R.drawable.icon_back_white);
        title.setLeftText("返回");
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
        if(v == verify){
            // Only the length is checked, so any six characters pass. For example "12345" shows
            // the toast and "123456" goes on; empty input fails the same length test.
            if (email_vcode.getText().toString().equals("") || email_vcode.getText().toString().length() != 6){
                Toast.makeText(getContext(), "请输入正确的六位验证码", Toast.LENGTH_LONG).show();
            } else {
                if(getTag().equals("EmailFragment_ResetPwd")){
                    ((LoginActivity)getActivity()).resetPwd.setVcode(email_vcode.getText().toString());
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(this);
                    // An existing SetPasswordFragment under this tag is shown again instead of
                    // adding a second instance when the user returns and verifies again.
                    Fragment fragment = getFragmentManager().findFragmentByTag("ReSetPasswordFragment_Email");
                    if (fragment == null) {
                        // this.getId() is the container this fragment was added to, so the new
                        // fragment takes the same place on screen.
                        fragmentTransaction.add(this.getId(), new SetPasswordFragment(), "ReSetPasswordFragment_Email");
                    } else {
                        fragmentTransaction.show(fragment);
                    }
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Recording both the hide and the add lets back undo them together and show
                    // this fragment again.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else if(getTag().equals("EmailFragment_Register")){
                    RegisterActivity.RegistInfo regist = ((RegisterActivity)getActivity()).registInfo;
                    regist.setValidate_code(email_vcode.getText().toString());
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(this);
                    //进入输入密码界面
                    Fragment fragment = getFragmentManager().findFragmentByTag("SetPasswordFragment");
                    if (fragment == null) {
                        fragmentTransaction.add(this.getId(), new SetPasswordFragment(), "SetPasswordFragment");
                    } else {
                        fragmentTransaction.show(fragment);
                    }
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        }
    }
}
