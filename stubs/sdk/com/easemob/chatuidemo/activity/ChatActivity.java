/*
 * Stand-in for the Easemob demo chat screen com.easemob.chatuidemo.activity.ChatActivity. There
 * is no chat server, so this plain screen (views built in code) names the contact from its
 * extras ("nickname", else "userId"; callers also pass "chatType" 1, one-to-one), marks the
 * contact's messages read (EMChatManager) and offers one action: share my location, which
 * opens the app's ui.ShareLocationActivity with the "guide_id" (int) and "guide_portrait"
 * (String) extras this screen was given.
 */
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;

public class ChatActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent given = getIntent();
		String nickname = given.getStringExtra("nickname");
		String userId = given.getStringExtra("userId");
		EMChatManager.getInstance().markAllMessagesAsRead(userId);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);

		TextView contact = new TextView(this);
		contact.setTextSize(20);
		// 对方：昵称，没有昵称时显示环信ID
		contact.setText("与 " + (nickname != null ? nickname : userId) + " 聊天");
		root.addView(contact);

		Button share = new Button(this);
		share.setText("共享我的位置");
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pkg = getPackageName();
				Intent intent = new Intent();
				intent.setClassName(pkg, pkg + ".ui.ShareLocationActivity");
				intent.putExtra("guide_id", given.getIntExtra("guide_id", 0));
				intent.putExtra("guide_portrait", given.getStringExtra("guide_portrait"));
				startActivity(intent);
			}
		});
		root.addView(share);

		setContentView(root);
	}
}
