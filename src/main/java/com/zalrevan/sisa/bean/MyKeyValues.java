/*
 * Holds a key, a value and a type code, all set once in the constructor and never changed. value
 * is an Object; the constructor stores all three as given and does not check them against each
 * other.
 */
package com.zalrevan.sisa.bean;

/**
 * 请求json中的一个键值对。type：1 int，2 float，5/6 字符串，7 json数组文本（见 JSONUtil.List2Json）。
 */
public class MyKeyValues {
	private String key;
	private Object value;
	private int type;

	public MyKeyValues(String key, Object value, int type) {
		this.key = key;
		this.value = value;
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public int getType() {
		return type;
	}
}
