/*
 * Stand-in for the Easemob UI helper's notifier, which tells the user of a new chat message.
 * There is no chat server, so no message ever comes to tell of.
 */
package com.easemob.applib.controller;

import com.easemob.chat.EMMessage;

public class HXNotifier {

	public void onNewMsg(EMMessage message) {
	}
}
