/*
 * Serializable service area with a Chinese name, an English name and an image URL, each with a
 * plain getter and setter.
 */
package com.zalrevan.sisa.bean;

import java.io.Serializable;

/**
 * 服务地区，作为 "place" 传给下一个界面。
 */
public class Place implements Serializable {
	/**
	 * A fixed id keeps the serialized form stable for the Intent extra.
	 */
	private static final long serialVersionUID = 1L;
	private String chinaName;
	private String englishName;
	// 地区图片的url
	private String url;

	public String getChinaName() {
		return chinaName;
	}

	public void setChinaName(String chinaName) {
		this.chinaName = chinaName;
	}

	public String getEnglishName() {
		return englishName;
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
