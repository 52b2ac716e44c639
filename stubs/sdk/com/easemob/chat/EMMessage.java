/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMMessage: a chat message. The app only
 * passes it on, so it has no members.
 */
package com.easemob.chat;

public class EMMessage {
}
