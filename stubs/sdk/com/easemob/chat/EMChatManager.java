/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMChatManager. There is no chat server:
 * login succeeds, answering on a worker thread as the SDK does; no message ever arrives, so
 * nothing is unread and no event is ever sent to the listeners.
 */
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

public class EMChatManager {

	private static final EMChatManager instance = new EMChatManager();

	public static EMChatManager getInstance() {
		return instance;
	}

	public void login(String user, String password, final EMCallBack callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess();
			}
		}).start();
	}

	public void loadAllConversations() {
	}

	public int getUnreadMsgsCount() {
		return 0;
	}

	public void activityResumed() {
	}

	public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
	}

	public void unregisterEventListener(EMEventListener listener) {
	}
}
