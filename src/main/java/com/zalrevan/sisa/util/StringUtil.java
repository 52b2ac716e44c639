/*
 * Regex checks for phone numbers, emails, password length and coupon codes, plus conversion of
 * yyyy-MM-dd dates. Each pattern is compiled once, and matches() requires the whole string to
 * match.
 */
package com.zalrevan.sisa.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 输入校验和日期转换
 */
@SuppressLint("SimpleDateFormat")
public class StringUtil {

	// 11位手机号，以1开头
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	// 优惠码：6到16位字母或数字
	private static final Pattern COUPON = Pattern.compile("^[A-Za-z0-9]{6,16}$");

	public static boolean isPhone(String str) {
		return PHONE.matcher(str).matches();
	}

	public static boolean isEmail(String str) {
		return EMAIL.matcher(str).matches();
	}

	/**
	 * 密码长度在6~12位之间
	 */
	public static boolean isPassword(String str) {
		// Counts UTF-16 chars only; no character classes are required.
		return str.length() >= 6 && str.length() <= 12;
	}

	public static boolean isCouponCode(String str) {
		return COUPON.matcher(str).matches();
	}

	/**
	 * "yyyy-MM-dd" 转为当天零点的 Date，无法解析时返回当前时间
	 */
	public static Date string2Date(String str) {
		try {
			// A new formatter is created per call because SimpleDateFormat is not thread-safe. It
			// is lenient by default, so an out-of-range month or day rolls over instead of
			// failing, and text after a valid date is ignored.
			return new SimpleDateFormat("yyyy-MM-dd").parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			return new Date();
		}
	}

	/**
	 * "yyyy-MM-dd" 转为 "yyyy年M月d日"，无法解析时原样返回
	 */
	public static String getDate(String str) {
		try {
			return new SimpleDateFormat("yyyy年M月d日").format(new SimpleDateFormat("yyyy-MM-dd").parse(str));
		} catch (ParseException e) {
			e.printStackTrace();
			return str;
		}
	}
}
