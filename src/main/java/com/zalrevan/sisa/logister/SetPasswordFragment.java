/*
 * Checks a password typed twice and then either resets a forgotten password on the server or
 * stores the password for registration. The fragment's tag picks the flow: the two reset tags send
 * the password by phone or by email, and the registration tag moves on to the user-info step. The
 * title text comes from titleName, which onCreate sets from the host activity's class name and
 * initViews then shows. The HttpUtil used for the reset requests is created in setupViews and its
 * queue is stopped in onDestroyView.
 */
package com.zalrevan.sisa.logister;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.fragment.BaseFragment;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.LogUtils;
import com.zalrevan.sisa.util.StringUtil;
import com.zalrevan.sisa.widget.TitleBar;

import org.json.JSONObject;

public class SetPasswordFragment extends BaseFragment implements View.OnClickListener {

    private TitleBar title;
    private Button next;
    private EditText pwd;
    private EditText repwd;
    private HttpUtil httpUtil;
    /**
     * Stays empty, so the title bar shows no text, unless onCreate matches one of the two activity
     * names.
     */
    private String titleName = "";
    
    public final static int ParentTag_Login = 1;
    public final static int ParentTag_Register = 2;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_logister_setpassword;
    }

    @Override
    protected void initViews(View view) {
        next = (Button) view.findViewById(R.id.bt_next_fragment_logister_setpass);
        next.setOnClickListener(this);  //设置下一步的监听事件
        pwd = (EditText) view.findViewById(R.id.regist_pwd);// 获取密码输入框对象
        repwd = (EditText) view.findViewById(R.id.regist_comfirm_pwd);// 获取确认密码输入框对象
        title = (TitleBar) view.findViewById(R.id.titlebar_fragment_logister_setpass);
        title.setTitleText(titleName);
        title.setLeftImage(R.drawable.icon_back_white);
        title.setLeftText("返回");
        title.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow in the title bar acts like the system back key of the host
                // activity.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        httpUtil = new HttpUtil(getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLocalClassName drops the app's package name but keeps subpackages, so the comparisons
        // below include the "logister." prefix.
        LogUtils.i("SetPasswordFragment", getActivity().getLocalClassName());
        if(getActivity().getLocalClassName().equals("logister.LoginActivity"))
            titleName = "设置新密码";
        else if(getActivity().getLocalClassName().equals("logister.RegisterActivity"))
            titleName = "设置密码";
    }

    @Override
    public void onClick(View view) {
        // The checks run in order and stop at the first failure: the entries differ, then length
        // below 6, then StringUtil.isPassword. Both fields are trimmed, so "abc123 " and "abc123"
        // count as equal. Typing "abc" twice passes the first check and fails the second (3 < 6).
        if (view == next) {
            if(!pwd.getText().toString().trim().equals(repwd.getText().toString().trim()))
                Toast.makeText(getActivity(), "两次密码不一致，请重新输入", Toast.LENGTH_LONG).show();
            else if(pwd.getText().toString().trim().length() < 6)
                Toast.makeText(getActivity(), "为了账户安全，密码长度请保持在6~12位之间", Toast.LENGTH_LONG).show();
            else if(!StringUtil.isPassword(pwd.getText().toString().trim()))
                Toast.makeText(getActivity(), "请输入有效的密码", Toast.LENGTH_LONG).show();
            else if(getTag().equals("ReSetPasswordFragment_Phone")){
                // The host is cast to LoginActivity, so these reset tags are valid only when this
                // fragment is attached to LoginActivity. In this phone branch the stored data goes
                // in the first argument with null in the second; the email branch swaps the two.
                LoginActivity.ResetPwd resetPwd = ((LoginActivity)this.getActivity()).resetPwd;
                httpUtil.ResetPassWord(resetPwd.getData(), null, resetPwd.getVcode(), pwd.getText().toString().trim(), new HttpBase.JsonObjectListener() {
                    @Override
                    public void OnSuccess(JSONObject jsonObject) {
                        Toast.makeText(getContext(), "重置成功", Toast.LENGTH_LONG).show();
                        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every
                        // back-stack entry, which returns to the activity's first screen after a
                        // reset.
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    @Override
                    public void OnFailure(HttpBase.ErrorCode errorCode) {
                        // The error code is not read, so every failure shows the same message.
                        Toast.makeText(getContext(), "重置失败", Toast.LENGTH_LONG).show();
                    }
                });
            }else if(getTag().equals("ReSetPasswordFragment_Email")){
                LoginActivity.ResetPwd resetPwd = ((LoginActivity)this.getActivity()).resetPwd;
                httpUtil.ResetPassWord(null, resetPwd.getData(), resetPwd.getVcode(), pwd.getText().toString().trim(), new HttpBase.JsonObjectListener() {
                    @Override
                    public void OnSuccess(JSONObject jsonObject) {
                        Toast.makeText(getContext(), "重置成功", Toast.LENGTH_LONG).show();
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    @Override
                    public void OnFailure(HttpBase.ErrorCode errorCode) {
                        Toast.makeText(getContext(), "重置失败", Toast.LENGTH_LONG).show();
                    }
                });
            }else if(getTag().equals("SetPasswordFragment")){
                //获取RegisterActivity中保存的注册信息
                RegisterActivity.RegistInfo regInfo = ((RegisterActivity)this.getActivity()).registInfo;
                // The password is stored trimmed and unhashed; SetUserInfoFragment sends it to the
                // server and derives the login hash from it.
                regInfo.setPasswd(pwd.getText().toString().trim()); //将密码存入注册信息中
                FragmentTransaction transaction = getFragmentManager().beginTransaction();  // 开启一个Fragment事务
                // The fragment is hidden instead of replaced, so its views and typed text survive
                // when the user comes back.
                transaction.hide(SetPasswordFragment.this);
                Fragment userInfo = getFragmentManager().findFragmentByTag("SetUserInfoFragment");
                // An existing SetUserInfoFragment, left from an earlier visit, is shown again
                // rather than added twice under the same tag.
                if (userInfo == null) {
                    transaction.add(R.id.contentview_register_activity, new SetUserInfoFragment(),
                            "SetUserInfoFragment");
                } else {
                    transaction.show(userInfo);
                }
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Because the transaction is on the back stack, pressing back undoes the hide and
                // add and brings this step back.
                transaction.addToBackStack(null);   //加入事务堆栈
                transaction.commit();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // httpUtil is null if setupViews never ran, hence the check before stopping its queue.
        if (httpUtil != null)
            httpUtil.StopQueue();
    }
}
