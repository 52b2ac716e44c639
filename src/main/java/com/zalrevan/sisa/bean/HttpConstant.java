package com.zalrevan.sisa.bean;

/**
 * Plain int codes rather than an enum, so unknown integers are not rejected.
 */
public class HttpConstant {
	/**
	 * 返回数据 0.成功 1.不被允许 2.非法操作
	 */
	public static final int Success = 0;
	public static final int Failure = 1;
	public static final int Error = 2;
}
