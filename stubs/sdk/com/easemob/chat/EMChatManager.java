/*
 * Replacement for the Easemob chat SDK's com.easemob.chat.EMChatManager, without a chat server:
 * login succeeds, answering on a worker thread as the SDK does. deliverMessage stands for the
 * server delivering a message from a contact (only tests call it, for the contact's side): the
 * message is unread until that contact's chat (ChatActivity) is opened, and each registered
 * listener hears it as EventNewMessage on the SDK's worker thread.
 */
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

	private static final EMChatManager instance = new EMChatManager();

	private final List<EMEventListener> listeners = new CopyOnWriteArrayList<EMEventListener>();
	/** the IM user id of the sender of each unread message */
	private final List<String> unread = Collections.synchronizedList(new ArrayList<String>());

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
		return unread.size();
	}

	public void activityResumed() {
	}

	/** Every listener hears EventNewMessage, the one event sent here (all the app's ask for it). */
	public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterEventListener(EMEventListener listener) {
		listeners.remove(listener);
	}

	/** What opening the chat with this contact does (in the SDK, its conversation's markAllMessagesAsRead). */
	public void markAllMessagesAsRead(String userId) {
		unread.removeAll(Collections.singleton(userId));
	}

	/**
	 * Stands for the chat server delivering a message from the contact with this IM user id. On
	 * a worker thread the message becomes unread and each listener is told; returns once they are.
	 */
	public void deliverMessage(final String from) {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				unread.add(from);
				EMNotifierEvent event = new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, new EMMessage());
				for (EMEventListener listener : listeners) {
					listener.onEvent(event);
				}
			}
		});
		worker.start();
		try {
			worker.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
