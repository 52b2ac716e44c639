/*
 * Mutable holder with a getter and a setter for every field and no checks. The numeric fields stay
 * 0 until set, so sex can be 0 and the location reads as 0,0 before the first update.
 */
package com.zalrevan.sisa.bean;

/**
 * 当前登录用户，登录或获取用户信息后由 HttpUtil 填入，保存在 MyApp 中。
 */
public class User {
	private int user_id;
	private String sessionid;
	private String phone_num;
	private String email;
	private String user_name;
	// 头像的完整url
	private String user_portrait;
	// 1男 2女
	private int sex;
	// 环信账号
	private String im_user_id;
	// 最近一次定位的位置
	private float latitude;
	/**
	 * A float keeps about seven significant digits, so a coordinate near 116 is held to roughly
	 * 0.00001 degree.
	 */
	private float longitude;

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getPhone_num() {
		return phone_num;
	}

	public void setPhone_num(String phone_num) {
		this.phone_num = phone_num;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getUser_portrait() {
		return user_portrait;
	}

	public void setUser_portrait(String user_portrait) {
		this.user_portrait = user_portrait;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getIm_user_id() {
		return im_user_id;
	}

	public void setIm_user_id(String im_user_id) {
		this.im_user_id = im_user_id;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}
}
