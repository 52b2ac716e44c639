/*
 * Removes local data: it empties every SharedPreferences file found in the app's shared_prefs
 * directory and deletes a file tree depth-first.
 */
package com.zalrevan.sisa.util;

import android.content.Context;

import java.io.File;

/**
 * 清除本地数据
 */
public class DataCleanUtil {

	/**
	 * 清空本应用的所有 SharedPreferences（经由 SharedPreferences 清空，内存中的值也一并清除）
	 */
	public static void cleanSharedPreference(Context context) {
		File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
		String[] names = dir.list();
		if (names == null) {
			return;
		}
		for (String name : names) {
			if (name.endsWith(".xml")) {
				// The file name minus ".xml" is the preference name; for example, "user.xml" opens
				// "user". commit writes synchronously.
				context.getSharedPreferences(name.substring(0, name.length() - 4), Context.MODE_PRIVATE)
						.edit().clear().commit();
			}
		}
	}

	/**
	 * 递归删除文件或目录（包括目录本身），不存在时什么也不做
	 */
	public static void deleteFileTree(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		// Children are deleted first because a non-empty directory cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileTree(child);
			}
		}
		file.delete();
	}
}
