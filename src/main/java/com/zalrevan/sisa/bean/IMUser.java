/*
 * Chat contact record with an IM account, nickname, portrait URL, sex and user id. It has plain
 * getters and setters, except that sex has only a setter. MessageListAdapter reads the nickname
 * and the portrait.
 */
package com.zalrevan.sisa.bean;

/**
 * 聊天联系人（客服或导游）。
 */
public class IMUser {
	// 环信账号
	private String im_user_id;
	private String nick_name;
	private String user_portrait;
	private int sex;
	// 导游的用户ID，客服为0
	private int user_id;

	public String getIm_user_id() {
		return im_user_id;
	}

	public void setIm_user_id(String im_user_id) {
		this.im_user_id = im_user_id;
	}

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

	public String getUser_portrait() {
		return user_portrait;
	}

	public void setUser_portrait(String user_portrait) {
		this.user_portrait = user_portrait;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
}
