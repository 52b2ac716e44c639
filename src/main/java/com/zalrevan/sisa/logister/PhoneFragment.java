/*
 * Handles the verification-code step of both registration and password reset. Opening the view
 * immediately asks the server to send a code and then lets the user submit it, after which
 * SetPasswordFragment is added in the same container. The TitleName argument picks the flow:
 * "忘记密码" takes its target from the hosting LoginActivity's resetPwd, and "验证身份" takes the phone
 * number from the hosting RegisterActivity's registInfo. Each flow therefore needs the matching
 * host activity. After each successful send, a Handler and Runnable pair count down on the resend
 * label once a second, and the countdown and HTTP queue are stopped when the view is destroyed.
 */
package com.zalrevan.sisa.logister;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevan.sisa.R;
import com.zalrevan.sisa.fragment.BaseFragment;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.Tool;
import com.zalrevan.sisa.widget.TitleBar;

import org.json.JSONObject;

/**
 * 验证手机验证码（注册或找回密码）。
 *
 */
@SuppressLint("HandlerLeak")
public class PhoneFragment extends BaseFragment implements View.OnClickListener {
    private TitleBar title;
    /**
     * Stays empty when the arguments carry no TitleName, and in that case verify does nothing.
     */
    private String titleName = "";

    private Button verify;
    private EditText edit;
    private TextView sendVerifyCode;

    private HttpUtil httpUtil;

    /**
     * The title passed here both labels the bar and selects the flow in onClick and verify.
     */
    public static PhoneFragment newInstance(String titleName) {
        Bundle bundle = new Bundle();
        bundle.putString("TitleName", titleName);
        PhoneFragment contentFragment = new PhoneFragment();
        contentFragment.setArguments(bundle);

        return contentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the view exists because initViews sends a request at once; onDestroyView
        // stops its queue.
        this.httpUtil = new HttpUtil(getContext());

        Bundle bundle = getArguments();
        if (bundle.getString("TitleName") != null) {
            titleName = bundle.getString("TitleName");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_logister_phone;
    }

    @Override
    protected void initViews(View view) {
        // 强制隐藏输入法
        Tool.hideSoftInput(getActivity());

        sendVerifyCode = (TextView) view
                .findViewById(R.id.send_verify_msg_fragment_logister_phone);
        sendVerifyCode.setOnClickListener(this);
        // 关闭，防止重复点击
        sendVerifyCode.setEnabled(false);
        // 自动请求发送验证码
        onClick(sendVerifyCode);
        // 两个界面此按钮一致，用来提交验证码，
        verify = (Button) view
                .findViewById(R.id.bt_register_fragment_logister_phone);
        // verify is assigned after the automatic onClick call, so that call can only match the
        // sendVerifyCode branch.
        verify.setOnClickListener(this);

        title = (TitleBar) view
                .findViewById(R.id.titlebar_fragment_logister_phone);
        title.setTitleText(titleName);
        title.setLeftImage(R.drawable.icon_back_white);
        title.setLeftText("返回");
        // 返回键按钮监听
        title.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        edit = (EditText) view
                .findViewById(R.id.edit_fragment_logister_phone);
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {
        if (v == verify) {
            verify();
        }

        if (v == sendVerifyCode) {
            // Reads the argument again rather than titleName; a title that is neither value sends
            // nothing and leaves the label disabled.
            if (getArguments().getString("TitleName").equals("忘记密码")) {
                LoginActivity.ResetPwd resetPwd = ((LoginActivity) getActivity()).resetPwd;
                httpUtil.GetValidateCode(resetPwd.getData(), null, new HttpBase.JsonObjectListener() {
                    @Override
                    public void OnSuccess(JSONObject json) {
                        Toast.makeText(getActivity(), "发送成功，请注意查收",
                                Toast.LENGTH_LONG).show();

                        // 发送成功执行倒计时函数
                        waitTime = 60;
                        sendVerifyCode.setEnabled(false);
                        countDown.post(runnable);
                    }

                    @Override
                    public void OnFailure(HttpBase.ErrorCode reason) {
                        // Only error code -4 produces a toast, while every failure makes the label
                        // clickable again as a resend.
                        if (reason.getCode() == -4)
                            Toast.makeText(getActivity(), "发送失败:无网络!",
                                    Toast.LENGTH_LONG).show();
                        sendVerifyCode.setText("重新发送");
                        sendVerifyCode.setEnabled(true);
                    }
                });
            } else if (getArguments().getString("TitleName").equals("验证身份")) {
                RegisterActivity.RegistInfo registInfo = ((RegisterActivity) getActivity()).registInfo;
                httpUtil.GetValidateCode(registInfo.getPhone_num(), null, new HttpBase.JsonObjectListener() {
                    @Override
                    public void OnSuccess(JSONObject json) {
                        Toast.makeText(getActivity(), "发送成功，请注意查收",
                                Toast.LENGTH_LONG).show();

                        // 发送成功执行倒计时函数
                        waitTime = 60;
                        sendVerifyCode.setEnabled(false);
                        countDown.post(runnable);
                    }

                    @Override
                    public void OnFailure(HttpBase.ErrorCode reason) {
                        // The registration flow shows the error text and re-enables the label
                        // without changing its wording.
                        Toast.makeText(getActivity(), reason.toString(), Toast.LENGTH_LONG).show();
                        sendVerifyCode.setEnabled(true);
                    }
                });
            }
        }
    }

    // 实现获取验证码等待倒计时函数
    private int waitTime = 60;
    /**
     * Message 1 ends the countdown and re-enables resending; any other message redraws the label
     * with the seconds left.
     */
    private Handler countDown = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                countDown.removeCallbacks(runnable);
                sendVerifyCode.setEnabled(true);
                sendVerifyCode.setText("重新发送");
            } else {
                sendVerifyCode.setText("重新发送(" + waitTime + "S)");
            }
        }
    };
    /**
     * One tick per second. After a send sets waitTime to 60, the first run makes it 59 and shows
     * "重新发送(59S)", and so on down to 0, after which the next run sends message 1.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (waitTime == 0) {
                countDown.sendEmptyMessage(1);
            } else {
                waitTime--;
                countDown.sendEmptyMessage(-1);
            }
            // Reposts itself after every run, including the run that sends the end message.
            countDown.postDelayed(this, 1000);
        }
    };

    /**
     * The forgot-password flow accepts any non-empty code, while registration requires exactly six
     * characters, so "12345" is rejected. A code that passes is stored on the host activity's
     * shared object before SetPasswordFragment replaces this screen on the back stack.
     */
    private void verify() {
        if (titleName.equals("忘记密码")) {
            String vcode = edit.getText().toString().trim();
            if (vcode != null && !vcode.equals("")) {
                ((LoginActivity) getActivity()).resetPwd.setVcode(vcode);

                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                transaction.hide(this);
                transaction.add(getId(), new SetPasswordFragment(),
                        "ReSetPasswordFragment_Phone");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                Toast.makeText(getContext(), "请输入验证码", Toast.LENGTH_LONG)
                        .show();
            }
        } else if (titleName.equals("验证身份")) {
            RegisterActivity.RegistInfo registInfo = ((RegisterActivity) getActivity()).registInfo;
            String code = edit.getText().toString().trim();
            if (code != null && !code.equals("") && code.length() == 6) {
                registInfo.setValidate_code(code);
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();
                transaction.hide(this);
                transaction.add(getId(), new SetPasswordFragment(),
                        "SetPasswordFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                showToast("请输入正确的六位验证码");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null clears both the posted Runnable and any queued messages, so no label update
        // arrives after the view is gone.
        countDown.removeCallbacksAndMessages(null);
        if (httpUtil != null) {
            this.httpUtil.StopQueue();
        }
    }


}
