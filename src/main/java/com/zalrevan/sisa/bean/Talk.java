/*
 * A post or comment: its content, an optional date, a list of image URL pairs (small and large),
 * and a fold flag used by the UI. equals and hashCode use only id, so two Talks with the same id
 * count as equal even if their content differs; for example, List.contains finds them by id.
 */
package com.zalrevan.sisa.bean;

import java.util.List;

/**
 * 导游说说或当地情报的一条评论。未设置日期时年月日为-1，列表不显示日期。
 * 两条说说以id判断是否相同。
 */
public class Talk {
	private int id;
	private String content;
	/**
	 * Each of year, month and day starts at -1 until it is set.
	 */
	private int year = -1;
	private int month = -1;
	private int day = -1;
	// 图片数减一，没有图片为-1
	private int type;
	/**
	 * type is set separately and is not derived from this list here. For example, a list of 3
	 * pairs matches type 2.
	 */
	private List<TalkBitmapUrl> urls;
	// 文字是否已展开
	private boolean unFlod;

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<TalkBitmapUrl> getUrls() {
		return urls;
	}

	public void setUrls(List<TalkBitmapUrl> urls) {
		this.urls = urls;
	}

	public boolean isUnFlod() {
		return unFlod;
	}

	public void setUnFlod(boolean unFlod) {
		this.unFlod = unFlod;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Talk && ((Talk) o).id == id;
	}

	@Override
	public int hashCode() {
		// Matches equals. Changing id with setId while the object is in a HashSet or a HashMap key
		// would lose it there.
		return id;
	}

	/**
	 * 一张图片的小图和大图url
	 */
	public static class TalkBitmapUrl {
		private String bigUrl;
		private String smallUrl;

		public String getBigUrl() {
			return bigUrl;
		}

		public void setBigUrl(String bigUrl) {
			this.bigUrl = bigUrl;
		}

		public String getSmallUrl() {
			return smallUrl;
		}

		public void setSmallUrl(String smallUrl) {
			this.smallUrl = smallUrl;
		}
	}
}
