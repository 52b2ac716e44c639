package com.zalrevan.sisa.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.bean.IMUser;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.config.MyConfig;
import com.zalrevan.sisa.db.DataHelper;
import com.zalrevan.sisa.logister.LoginActivity;
import com.zalrevan.sisa.util.BitmapUtil;
import com.zalrevan.sisa.util.DialogUtil;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.LogUtils;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.widget.MainView;
import com.zalrevan.sisa.widget.TitleBar;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMainActivity extends BaseActivity implements EMEventListener, View.OnClickListener {
    private TitleBar titlebar;
    private MainView conferenceBoard;// 冲绳会议
    private MainView club;// 娱乐俱乐部
    private MainView salt_Bureau;// 食盐专卖公社
    private View slideView;
    private TextView contactService; // 联系客服
    private TextView aboutUs; // 关于我们
    private TextView settings; // 设置
    private TextView myIndent; // 我的订单
    private TextView disacount; // 我的折扣
    private ImageView myAvatar; // 我的头像
    private RelativeLayout query; // 实地探索
    private RelativeLayout localdetail; // 当地详情
    private DrawerLayout mDrawerLayout;
    private long exitTime = 0;
    private static int requestFinish = 11;// 请求码
    private HttpUtil httpUtil;
    private boolean isFirst = true;
    private DataHelper dataHelper; // 操作数据库的实例

    @Override
    public int getLayoutId() {
        return R.layout.activity_main_;
    }

    @Override
    public void initViews() {
        boolean haveMessage = getIntent().getBooleanExtra("NewMessage", false);
        if (haveMessage) {
            Intent i = new Intent(context, MessageActivity.class);
            startActivity(i);
        }
        titlebar = (TitleBar) findViewById(R.id.title_activity_main);
        titlebar.setLeftImage(R.drawable.icon_back_white);
        titlebar.setTitleText("冲绳");
        titlebar.setLeftImage(R.drawable.ic_menu_white);
        titlebar.setRightImage(R.drawable.icon_message_white);
        titlebar.setLeftButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.START))
                    mDrawerLayout.closeDrawer(Gravity.START);
                else
                    mDrawerLayout.openDrawer(Gravity.START);
            }
        });

        titlebar.setRightButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MyApp.getInstance().getCurrentUser() == null) {
                    toLogin();
                } else {
                    Intent intent = new Intent(context, MessageActivity.class);
                    startActivity(intent);
                }
            }
        });
        slideView = findViewById(R.id.slidemenu_main); // 侧边滑出菜单
        contactService = (TextView) findViewById(R.id.contact_service_slide_menu);// 联系客服
        aboutUs = (TextView) findViewById(R.id.about_slide_menu);// 关于我们
        settings = (TextView) findViewById(R.id.setting_slide_menu);
        myIndent = (TextView) findViewById(R.id.my_indent_slide_menu);
        disacount = (TextView) findViewById(R.id.disacount_slide_menu);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        myAvatar = (ImageView) findViewById(R.id.my_avatar_slide_menu);// 我的头像
        settings.setOnClickListener(this);
        myIndent.setOnClickListener(this);
        disacount.setOnClickListener(this);
        myAvatar.setOnClickListener(this);

        contactService.setOnClickListener(this);
        aboutUs.setOnClickListener(this);
        slideView.setOnClickListener(this);

        initMainView();
    }

    private void initMainView() {
        conferenceBoard = (MainView) findViewById(R.id.conferenceBoard);
        club = (MainView) findViewById(R.id.club);
        salt_Bureau = (MainView) findViewById(R.id.salt_Bureau);

        query = (RelativeLayout) findViewById(R.id.mquery);// 实地探索
        localdetail = (RelativeLayout) findViewById(R.id.localdetail);
        query.setOnClickListener(this);
        localdetail.setOnClickListener(this);
    }

    public void Click(View v) {
        if (v == conferenceBoard) { // 会议
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("URL", "http://tourism-promo.example");
            intent.putExtra("titleName", "观光团宣传");
            startActivity(intent);

        } else if (v == salt_Bureau) {// 盐专卖局
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("URL", MyConfig.URL.BaseURL + "base/get_local_information_detail_html?id=14");
            intent.putExtra("titleName", "店铺广告");
            startActivity(intent);

        } else if (v == club) {// 导游
            Intent intent = new Intent(context, ChoosePartnerDetailActivity.class);
            intent.putExtra("place", "冲绳");
            intent.putExtra("isService", true);
            startActivity(intent);

        }
    }

    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() - exitTime > 2000) {
            showToast("再按一次退出应用");
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            MyApp.getInstance().setUser(null); // 彻底退出，清空保存个人的信息
        }
    }

    // 跳转到登录界面
    private void toLogin() {
        DialogUtil.createConfirmDialog(context, "提醒", "您还未登录，现在去登录?", "确定", "取消", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // 跳转登录
                dialog.dismiss();
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
            }
        }, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void setupView(Bundle savedInstanceState) {
        checkUnPaidOrder();// 获取未支付的订单
        insertGuider_ID(); // 插入导游ID
    }

    @Override
    protected void onStop() {
        EMChatManager.getInstance().unregisterEventListener(this);
        DemoHXSDKHelper sdkHelper = (DemoHXSDKHelper) DemoHXSDKHelper.getInstance();
        sdkHelper.popActivity(this);
        super.onStop();
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage: // 新消息到来
            case EventOfflineMessage:
            case EventConversationListChanged: {
                refreshUI();
                LogUtils.d("MainActivity", "监听到了新消息");
                break;
            }
            default:
                break;
        }
    }

    private void refreshUI() {
        runOnUiThread(new Runnable() {
            public void run() {
                int unreadMsgCount = EMChatManager.getInstance().getUnreadMsgsCount();
                if (unreadMsgCount > 0) {
                    titlebar.setRemindVisible(true);
                } else {
                    titlebar.setRemindVisible(false);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDrawerLayout.isDrawerOpen(Gravity.START))
            mDrawerLayout.closeDrawer(Gravity.START);

        refreshUI();

        EMChatManager.getInstance().activityResumed();
        EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventOfflineMessage, EMNotifierEvent.Event.EventConversationListChanged});
        DemoHXSDKHelper sdkHelper = (DemoHXSDKHelper) DemoHXSDKHelper.getInstance();
        sdkHelper.pushActivity(this);

        User user = MyApp.getInstance().getCurrentUser();
        if (user == null) {
            myAvatar.setImageResource(R.drawable.default_avatar);
        } else {
            BitmapUtil.LoadAndCacheBitmap(context, user.getUser_portrait(), "avatar", new HttpListener.OnEntityConnectListener<Bitmap>() {

                @Override
                public void OnSuccess(Bitmap entity) {
                    myAvatar.setImageBitmap(entity);
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        if (v == myIndent) {
            mDrawerLayout.closeDrawer(Gravity.START);
            Intent intent = new Intent(context, MyIndentActivity.class);
            postDelay(intent, 0, false);
        }
        if (v == disacount) {
            mDrawerLayout.closeDrawer(Gravity.START);
            Intent intent = new Intent(context, AddCouponActivity.class);
            postDelay(intent, 0, false);
        }
        if (v == settings) {
            mDrawerLayout.closeDrawer(Gravity.START);
            Intent intent_settings = new Intent(context, SettingsActivity.class);
            postDelay(intent_settings, requestFinish, true);
        }

        if (v == myAvatar) {
            mDrawerLayout.closeDrawer(Gravity.START);
            Intent intent = new Intent(context, MyInfoActivity.class);
            postDelay(intent, 100, false);
        }

        if (v == aboutUs) {
            mDrawerLayout.closeDrawer(Gravity.START);
            Intent intent = new Intent(context, AboutUsActivity.class);
            postDelay(intent, 0, true);
        }

        if (v == contactService) { // 联系客服
            mDrawerLayout.closeDrawer(Gravity.START);

            // 前往与客服的聊天界面
            Intent intent_chat = new Intent(context, ChatActivity.class);
            intent_chat.putExtra("chatType", 1); // 1表示单聊
            intent_chat.putExtra("userId", "123456"); // 环信ID
            intent_chat.putExtra("nickname", "客服");
            postDelay(intent_chat, 0, false);
        }
        if (v == query) {
            Intent intent = new Intent(this, ChooseDateActivity.class);
            postDelay(intent, 0, true);
        }
        if (v == localdetail) {
            Intent intent = new Intent(context, LocalInfoListActivity.class);
            postDelay(intent, 0, true);
        }

    }

    private void postDelay(final Intent intent, final int requestCode, final boolean canOpen) {
        new Handler().postDelayed(new Runnable() {

            public void run() {
                if (MyApp.getInstance().getCurrentUser() == null && !canOpen) {
                    toLogin();
                } else {
                    if (0 == requestCode) {
                        startActivity(intent);

                    } else {
                        startActivityForResult(intent, requestCode);
                    }
                }
            }
        }, 270);
    }

    private Boolean getMessageFromSharePreference(Context context, String messageKey) {
        SharedPreferences sp = context.getSharedPreferences(messageKey, Context.MODE_PRIVATE);
        return sp.getBoolean("haveMessage", false);
    }

    // 推送消息清除
    private void cleanSharePreference(Context context, String messageKey) {
        SharedPreferences sp = context.getSharedPreferences(messageKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        edit.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                myAvatar.setImageBitmap(BitmapUtil.getBitmapFromFileIfExist("avatar", MyApp.getInstance().getCurrentUser().getUser_portrait()));
            }
        }
        if (requestCode == requestFinish && resultCode == SettingsActivity.resultFinish) {
            finish();
            Intent intent_login = new Intent(context, LoginActivity.class);
            startActivity(intent_login);
        }
    }

    // 是否存在未支付的订单
    private void checkUnPaidOrder() {

        HttpUtil http = new HttpUtil(context);
        User user = MyApp.getInstance().getCurrentUser();
        if (user != null) {
            http.getUnPaidOrderId(user.getUser_id(), user.getSessionid(), new HttpListener.OnEntityListConnectListener<Integer>() {

                @Override
                public void OnSuccess(List<Integer> entity) {
                    if (entity.size() > 0) { // 存在未支付的订单
                        int schedule_id = entity.get(0);
                        MyApp.getInstance().setUnPaidId(schedule_id);
                        Intent intent = new Intent(context, ServiceFinishActivity.class);
                        intent.putExtra("schedule_id", schedule_id);
                        startActivity(intent);
                    } else {
                        MyApp.getInstance().setUnPaidId(-1);
                        if (getMessageFromSharePreference(context, "PushMessage")) { // 压根没有未支付订单
                            Intent intent = new Intent(context, MyIndentActivity.class);
                            startActivity(intent);
                            cleanSharePreference(context, "PushMessage");
                        }
                    }
                }
            });
        }
    }

    private void insertGuider_ID() {
        // 插入导游ID到数据库中
        httpUtil = new HttpUtil(context);
        User user = MyApp.getInstance().getCurrentUser();
        if (user != null) {
            if (isFirst) {
                isFirst = false;
                dataHelper = new DataHelper(context);
                httpUtil.GetGuideIMUserList(SaveUtil.getInValue("user_id"), SaveUtil.getValue("sessionid"), new HttpBase.JsonObjectListener() {

                    @Override
                    public void OnSuccess(JSONObject json) {
                        if (null != json) {
                            insertGuder_id(json);
                        }
                    }

                    @Override
                    public void OnFailure(HttpBase.ErrorCode reason) {

                    }
                });

            }
        }
    }

    // 插入导游的数据
    private void insertGuder_id(JSONObject json) {
        try {
            JSONArray jsonArray = json.getJSONArray("im_user_info_list");
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                IMUser imUser = new IMUser();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                imUser.setIm_user_id(jsonObject.getString("im_user_id")); // 获取导游的ID
                dataHelper.add(imUser.getIm_user_id());
            }

        } catch (Exception e) {
            showToast("数据库加入失败");
            e.printStackTrace();
        }

    }

}
