/*
 * Holds two separate helpers. getMD5 hashes text to lowercase hex, and BitmapUtil also uses it for
 * cache file names. getEncryptedPassword and getUnEncryptedPassword are inverses built on the same
 * xor plus Base64.
 */
package com.zalrevan.sisa.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码工具：发给服务器的MD5，以及本地记住密码时的可逆编码。
 */
public class PasswordUtil {

	// 本地保存密码时异或用的固定密钥
	private static final byte[] KEY = { 0x15, 0x57, 0x7F, 0x7D, 0x4d, 0x0D, 0x60, 0x14 };

	/**
	 * 32位小写十六进制的MD5
	 */
	public static String getMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two hex digits, so the 16 digest bytes give 32 characters.
				// Without & 0xff, a negative byte would print as ffffff80 instead of 80.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 编码要保存的密码：UTF-8字节与密钥异或后转Base64
	 */
	public static String getEncryptedPassword(String password) {
		try {
			return Base64.encodeToString(xor(password.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * getEncryptedPassword 的逆运算，"" 得到 ""
	 */
	public static String getUnEncryptedPassword(String encrypted) {
		try {
			// Base64.decode throws IllegalArgumentException on malformed input, and nothing here
			// catches it.
			return new String(xor(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] xor(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The key repeats every KEY.length bytes. Applying xor twice with the same key
			// restores the input, which is why one method serves both directions.
			out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
		}
		return out;
	}
}
