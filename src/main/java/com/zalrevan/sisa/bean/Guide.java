/*
 * Serializable data holder for one guide: id, portrait URL, display name, introduction, sex,
 * certification and online tags, activity grade, score count, average score, order count and an IM
 * user id. Each accessor only reads or writes its own field, with no validation. The only default
 * is sex, which starts at 1. The average score is reached through getScore and setScore rather
 * than through accessors named after the field.
 */
package com.zalrevan.sisa.bean;

import java.io.Serializable;

public class Guide implements Serializable {
	/**
	 * Values for the sex field; a new Guide reports SEX_MAN because that field starts at 1, and
	 * the setter accepts any int, not only these two.
	 */
	public static final int SEX_MAN = 1;
	public static final int SEX_WOMAN = 2;
	/**
	 * Changing this value makes Java serialization reject Guide objects that were written with the
	 * old value.
	 */
	private static final long serialVersionUID = -8767532151971924260L;
	// 图片的url 
	private String guide_portrait;
	
	private int guide_id;
	
	private int active_grade;
	
	//判断蓝V在线灰V离线
	private int online_tag;

	public String getGuide_im_user_id() {
		return guide_im_user_id;
	}

	public void setGuide_im_user_id(String guide_im_user_id) {
		this.guide_im_user_id = guide_im_user_id;
	}

	private String guide_im_user_id;
	
	public int getActive_grade() {
		return active_grade;
	}

	public int getOnline_tag() {
		return online_tag;
	}

	public void setOnline_tag(int online_tag) {
		this.online_tag = online_tag;
	}

	public void setActive_grade(int active_grade) {
		this.active_grade = active_grade;
	}

	public int getScore_num() {
		return score_num;
	}

	public void setScore_num(int score_num) {
		this.score_num = score_num;
	}

	private int score_num;
	
	public int getGuide_id() {
		return guide_id;
	}

	public void setGuide_id(int guide_id) {
		this.guide_id = guide_id;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public String getGuide_portrait() {
		return guide_portrait;
	}

	public void setGuide_portrait(String guide_portrait) {
		this.guide_portrait = guide_portrait;
	}

	public String getGuide_name() {
		return guide_name;
	}

	public void setGuide_name(String guide_name) {
		this.guide_name = guide_name;
	}

	public int getIdentity_tag() {
		return identity_tag;
	}

	public void setIdentity_tag(int identity_tag) {
		this.identity_tag = identity_tag;
	}

	private String introduce;
	// 用户昵称 
	private String guide_name;
	// 认证的标志，蓝V是0，灰U是1 
	private int identity_tag;
	// 性别，男是1，女是2
	private int sex=1;
	//评论分数
	private int average_score;
	//预约数
	private long orderNum;
	
	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	/**
	 * Returns the integer average_score widened to float, so the result is always a whole number,
	 * such as 4 becoming 4.0.
	 */
	public float getScore() {
		return average_score;
	}

	public void setScore(int score) {
		this.average_score = score;
	}

	public long getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(long orderNum) {
		this.orderNum = orderNum;
	}

	/**
	 * Only id, portrait, name, sex, score, orderNum, introduce and IM id are printed. The other
	 * fields do not appear.
	 */
	@Override
	public String toString() {
		// The portrait is printed under the label avatar_netUrl and average_score under score, so
		// log lines do not use the field names.
		return "Guide [id=" + guide_id + ", avatar_netUrl="
				+ guide_portrait + ", name=" + guide_name + ", sex=" + sex
				+ ", score=" + average_score + ", orderNum=" + orderNum
				+ ", introduce=" + introduce + ",guide_im_user_id="+guide_im_user_id+"]";
	}

}
