/*
 * Confirms a booking payment and offers the order detail, a chat with the guide, and a way back to
 * the main screen. The optional guide extra fills the name and avatar in setupView, and
 * schedule_id identifies the order. The avatar starts disabled and is enabled only after the order
 * request succeeds, which also supplies the guide's IM id. Without a guide extra, chat falls back
 * to the guide data in the loaded order. The finish button and a confirmed back press both open
 * MyMainActivity and close this screen.
 */
package com.zalrevan.sisa.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.Guide;
import com.zalrevan.sisa.bean.Schedule;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.widget.CircleImageView;
import com.zalrevan.sisa.widget.TitleBar;
import com.squareup.picasso.Picasso;

/**
 * 支付成功了的Activity .
 */
public class PaySuccessBookActivity extends BaseActivity implements
        View.OnClickListener {
    private TextView name;
    private CircleImageView avatar;
    private Button showOrder;
    private Button finish;
    /**
     * Null when the intent had no guide extra; the name and avatar then keep their layout
     * defaults.
     */
    private Guide guide;
    private HttpUtil http;
    /**
     * Set only by a successful order request; the chat intent passes it as userId.
     */
    private String guide_im_user_id;
    /** The order as the detail request loaded it; it names the guide when no guide extra came. */
    private Schedule schedule;
    /**
     * -1 when the intent has no schedule_id; it is sent unchanged to the order request.
     */
    private int schdule_id;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pay_success_book;
    }

    @Override
    public void initViews() {
        TitleBar title = (TitleBar) findViewById(R.id.titlebar_activity_pay_success_book);
        title.setTitleText("支付结果");
        Intent intent = getIntent();
        guide = (Guide) intent.getSerializableExtra("guide");
        schdule_id = intent.getIntExtra("schedule_id", -1);
        avatar = (CircleImageView) findViewById(R.id.avatar_activity_pay_success_book);
        name = (TextView) findViewById(R.id.name_activity_pay_csuccess_book);
        showOrder = (Button) findViewById(R.id.order_detail_activity_pay_success_book);
        finish = (Button) findViewById(R.id.finish_activity_pay_success_book);
        showOrder.setOnClickListener(this);
        finish.setOnClickListener(this);
        avatar.setOnClickListener(this);
        // A disabled view gets no clicks, so the chat branch runs only after the order request has
        // set guide_im_user_id and schedule. That keeps schedule non-null for the fallback reads
        // in onClick.
        avatar.setEnabled(false);
    }

    @Override
    public void setupView(Bundle bundle) {
        http = new HttpUtil(context);
        if (guide != null) {
            if (guide.getGuide_portrait() != null) {
                // default_avatar is shown while loading and on error; a null portrait leaves the
                // layout image.
                Picasso.with(context).load(guide.getGuide_portrait())
                        .error(R.drawable.default_avatar)
                        .placeholder(R.drawable.default_avatar).into(avatar);
            }
            if (guide.getGuide_name() != null) {
                name.setText(guide.getGuide_name());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Without a guide extra, the guide is read from the loaded order.
        if (v == avatar) {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("chatType", 1);
            // 要跟谁聊天，就是另一个用户的环信ID
            String nickname = guide != null ? guide.getGuide_name() : schedule.getGuide_name();
            String portrait = guide != null ? guide.getGuide_portrait() : schedule.getGuide_portrait();
            int guide_id = guide != null ? guide.getGuide_id() : schedule.getGuide_id();
            intent.putExtra("userId", guide_im_user_id);
            intent.putExtra("nickname", nickname);
            intent.putExtra("guide_portrait", portrait);
            intent.putExtra("guide_id", guide_id);
            startActivity(intent);
        }
        // This check is separate from the avatar check above; each view matches only one branch.
        if (v == showOrder) {
            // The dialog is left cancelable, so the user can close it early; the callback still
            // runs and calls dismiss.
            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage("获取订单详情.....");
            dialog.show();
            // One successful request does three things: it stores the guide's IM id and the order,
            // enables the avatar for chat, and opens the order detail. Returning from that screen
            // leaves chat available.
            http.GetScheduleInfo(SaveUtil.getInValue("user_id"),SaveUtil.getValue("sessionid"),schdule_id,new HttpListener.OnEntityConnectListener<Schedule>() {
                        @Override
                        public void OnSuccess(Schedule s) {
                            guide_im_user_id = s.getGuide_im_user_id();
                            schedule = s;
                            avatar.setEnabled(true);
                            Intent intent = new Intent(context,OrderDetailActivity.class);
                            intent.putExtra("schedule", s);
                            intent.putExtra("Parent", "PaySuccessBook");
                            startActivity(intent);
                            dialog.dismiss();
                        }

                        @Override
                        public void OnFailure(HttpBase.ErrorCode reason) {
                            // The avatar stays disabled, so chat remains unavailable until a later
                            // tap on the order button succeeds.
                            showToast("获取订单详情失败！");
                            dialog.dismiss();
                        }
                    });
        } else if (v == finish) {
            // Goes to the main screen directly, with the same result as confirming the back
            // dialog.
            startActivity(new Intent(context, MyMainActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Confirm opens MyMainActivity and finishes; cancel only closes the dialog.
        DialogUtil
                .createConfirmDialog(context, "提醒", "回到主界面？", "确定", "取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                startActivity(new Intent(context,
                                        MyMainActivity.class));
                                finish();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).show();

    }
}
