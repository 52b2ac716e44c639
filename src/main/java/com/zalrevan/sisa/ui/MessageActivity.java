/*
 * Shows the chat contact list: a fixed first entry followed by contacts fetched from the server
 * using the stored user id and session, and a pull-to-refresh fetches them again. initViews builds
 * the list and starts the first load through initData, and setupView then adds the item click that
 * opens ChatActivity for the chosen contact. While the activity is resumed it is registered with
 * EMChatManager for new-message events. Each such event triggers the notifier and, through the
 * handler, a redraw of the list. Both loads parse their replies with jsonParse and write into the
 * shared IM_users list that the adapter shows.
 */
package com.zalrevan.sisa.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.zalrevan.sisa.R;
import com.zalrevan.sisa.adapter.MessageListAdapter;
import com.zalrevan.sisa.bean.IMUser;
import com.zalrevan.sisa.bean.User;
import com.zalrevan.sisa.config.MyApp;
import com.zalrevan.sisa.util.HttpBase;
import com.zalrevan.sisa.util.HttpUtil;
import com.zalrevan.sisa.util.SaveUtil;
import com.zalrevan.sisa.widget.TitleBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity implements EMEventListener{

	private ListView messageList;	
	private SwipeRefreshLayout refreshLayout;
	private MessageListAdapter messageListAdapter;
	/**
	 * Backs the adapter directly, so each load clears and refills this same list in place and the
	 * adapter sees the change after notifyDataSetChanged.
	 */
	private ArrayList<IMUser> IM_users;
	/**
	 * Read once when the activity object is built; null means there is no logged-in user, and then
	 * no request is ever made.
	 */
	private User user = MyApp.getInstance().getCurrentUser();
	/**
	 * Created only in initData and only when user is non-null, so refresh treats null as having no
	 * user.
	 */
	private HttpUtil httpUtil;	

	/**
	 * Created on the thread that constructs the activity, so handleMessage runs there. onEvent
	 * posts code 2222 here instead of touching the adapter from whatever thread delivers chat
	 * events.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg.what==2222) {
				messageListAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public int getLayoutId() {
		return R.layout.activity_message;
	}
	@Override
	protected void onResume() {
		super.onResume();
		EMChatManager.getInstance().activityResumed();
		// Registering in onResume and unregistering in onPause means new-message events reach this
		// activity only while it is in the foreground. Only EventNewMessage is requested, which is
		// why onEvent handles just that case.
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
		// messageListAdapter is set in initData, so this redraw needs initViews to have run before
		// the first resume.
		messageListAdapter.notifyDataSetChanged();
	}
	@Override
	protected void onPause() {
		EMChatManager.getInstance().unregisterEventListener(this);
		super.onPause();
	}
	@Override
	public void initViews() {
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_activity_message);
		refreshLayout.setColorSchemeResources(R.color.color_colorPrimary);
		messageList = (ListView) findViewById(R.id.lv_message_activity_message);
		TitleBar title = (TitleBar) findViewById(R.id.titlebar_activity_message);
		title.setTitleText("消息");
		title.setLeftText("返回");
		title.setLeftImage(R.drawable.icon_back_white);
		title.setLeftButtonClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Sets the adapter and starts the first fetch.
		initData();
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {			
			@Override
			public void onRefresh() {
				refresh();
			}
		});
	}

	@Override
	public void setupView(Bundle bundle) {
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The extras come from the tapped entry. For the fixed first entry only the nick
				// name and IM id were set, so its portrait and guide id carry whatever IMUser
				// holds by default.
				Intent intent = new Intent(context, ChatActivity.class);
				intent.putExtra("chatType", 1);
				String user_id = messageListAdapter.getItem(position).getIm_user_id();
				String nick_name = messageListAdapter.getItem(position).getNick_name();
				String avatar = messageListAdapter.getItem(position).getUser_portrait();
				int guide_id = messageListAdapter.getItem(position).getUser_id();
				intent.putExtra("userId", user_id);				
				intent.putExtra("nickname",nick_name);
				intent.putExtra("guide_portrait", avatar);
				intent.putExtra("guide_id", guide_id);
				startActivity(intent);
			}
		});

	}

	private void initData() {
		// Builds the list only the first time, seeding it with the fixed entry so the screen shows
		// something before, or without, a server reply.
		if (IM_users==null) {
			IM_users = new ArrayList<IMUser>();
			IMUser servicer = new IMUser();
			servicer.setNick_name("客服");
			servicer.setIm_user_id("123456");
			IM_users.add(0, servicer);
		}

		messageListAdapter = new MessageListAdapter(context, IM_users);
		messageList.setAdapter(messageListAdapter);
		// Without a logged-in user no request is sent and httpUtil stays null.
		if (user!=null) {
			httpUtil = new HttpUtil(context);	
			httpUtil.GetGuideIMUserList(SaveUtil.getInValue("user_id"), SaveUtil.getValue("sessionid"), new HttpBase.JsonObjectListener() {

				@Override
				public void OnSuccess(JSONObject json) {
					ArrayList<IMUser> imUsers = jsonParse(json);
					// An empty result or a failed parse leaves the current list untouched.
					// Otherwise the list is rebuilt as the fixed entry followed by every parsed
					// contact, so 3 contacts give 4 rows.
					if (imUsers!=null&&!imUsers.isEmpty()) {
						IM_users.clear();
						IMUser imUser = new IMUser();
						imUser.setNick_name("客服");
						imUser.setIm_user_id("123456");
						IM_users.add(0,imUser);
						IM_users.addAll(imUsers);
						messageListAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void OnFailure(HttpBase.ErrorCode reason) {
					showToast("获取联系人失败");
				}
			});
		}
	}

	private void refresh() {
		// no client when there is no logged-in user
		if (httpUtil == null) {
			refreshLayout.setRefreshing(false);
			return;
		}
		// Built once per refresh and captured by the callback. Adding it to the just-cleared list
		// puts it at index 0, the same order initData uses.
		final IMUser servicer = new IMUser();
		servicer.setNick_name("客服");
		servicer.setIm_user_id("123456");
		httpUtil.GetGuideIMUserList(SaveUtil.getInValue("user_id"), SaveUtil.getValue("sessionid"), new HttpBase.JsonObjectListener() {

			@Override
			public void OnSuccess(JSONObject json) {
				ArrayList<IMUser> imUsers = jsonParse(json);
				if (imUsers!=null&&imUsers.size()>0) {
					IM_users.clear();
					IM_users.add(servicer);
					IM_users.addAll(imUsers);
					messageListAdapter.notifyDataSetChanged();
				}
				// The spinner stops and the success toast shows even when the reply held no
				// contacts and the old list was kept.
				refreshLayout.setRefreshing(false);
				showToast("刷新成功");
			}

			@Override
			public void OnFailure(HttpBase.ErrorCode reason) {
				showToast("刷新失败"+reason.getMsg());
				refreshLayout.setRefreshing(false);
			}
		});			
	}

	/**
	 * Reads im_user_info_list into new IMUser objects. im_user_id, user_portrait and user_name are
	 * required, while user_id and sex are optional.
	 */
	private ArrayList<IMUser> jsonParse(JSONObject json){
		ArrayList<IMUser> imUsers = new ArrayList<IMUser>();
		JSONArray jsonArray = null;
		JSONObject jsonObject = null;
		try {
			jsonArray = json.getJSONArray("im_user_info_list");
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				IMUser imUser = new IMUser();
				jsonObject = jsonArray.getJSONObject(i);				
				String id = jsonObject.getString("im_user_id");
				String portrait = jsonObject.getString("user_portrait");
				String name = jsonObject.getString("user_name");
				imUser.setIm_user_id(id);
				imUser.setUser_portrait(portrait);
				imUser.setNick_name(name);
				// isNull is true both for a missing key and for a JSON null, so either case leaves
				// IMUser's default id and sex.
				if (!jsonObject.isNull("user_id")) {
					imUser.setUser_id(jsonObject.getInt("user_id"));
				}
				if (!jsonObject.isNull("sex")) {
					imUser.setSex(jsonObject.getInt("sex"));
				}
				
				imUsers.add(imUser);
			}
			messageListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			showToast("数据解析失败！");
			e.printStackTrace();
		}		
		return imUsers;
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		// Only EventNewMessage is registered in onResume; any other event falls to default and is
		// ignored.
		switch (event.getEvent()) {
		case EventNewMessage:
			EMMessage message = (EMMessage) event.getData();

			HXSDKHelper.getInstance().getNotifier()
					.onNewMsg(message);
			handler.sendEmptyMessage(2222);
			break;
		default:
			break;
		}
	}	

}
