/*
 * Reads and writes string and int settings in the private "Sisa" SharedPreferences file through
 * the application instance. Absent keys read as "" or 0, and clear wipes everything except the
 * phone number.
 */
package com.zalrevan.sisa.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zalrevan.sisa.config.MyApp;

public class SaveUtil {
	public static String getValue(String nameString) {
		SharedPreferences sp = MyApp.getInstance().getSharedPreferences("Sisa", Context.MODE_PRIVATE);
		return sp.getString(nameString, "");
	}

	public static int getInValue(String nameString) {
		SharedPreferences sp = MyApp.getInstance().getSharedPreferences("Sisa", Context.MODE_PRIVATE);
		return sp.getInt(nameString, 0);
	}

	public static void commit(String nameString, String value) {
		SharedPreferences sp = MyApp.getInstance().getSharedPreferences("Sisa", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString(nameString, value);
		// commit writes synchronously before returning, and its success result is ignored.
		edit.commit();
	}

	public static void commit(String nameString, int value) {
		SharedPreferences sp = MyApp.getInstance().getSharedPreferences("Sisa", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt(nameString, value);
		edit.commit();
	}

	// 清除用户信息，保留手机号
	public static void clear() {
		SharedPreferences sp = MyApp.getInstance().getSharedPreferences("Sisa", Context.MODE_PRIVATE);
		// The number is read before clearing because the editor applies clear first at commit, so
		// the re-put value survives. If no number was stored, "" is saved under phone_num.
		String phone_num = sp.getString("phone_num", "");
		Editor edit = sp.edit();
		edit.clear();
		edit.putString("phone_num", phone_num);
		edit.commit();
	}

}
