/*
 * Keeps guide ids in the "guiders" table of guider.db, opened through SqliteHelper. haveGuiderInfo
 * checks whether an id is present, and add inserts one. The constructor opens the writable
 * database at once, so each instance holds its connection open from then on.
 */
package com.zalrevan.sisa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * 数据库帮助类 初始化数据库 查询和添加 表
 * 
 */
public class DataHelper {
	private static String DB_NAME = "guider.db";
	private static int DB_VERSION = 1;
	private SqliteHelper dbHelper;
	private SQLiteDatabase db;

	public DataHelper(Context context) {
		dbHelper = new SqliteHelper(context, DB_NAME, null, DB_VERSION);
		db = dbHelper.getWritableDatabase();
	}

	public Boolean haveGuiderInfo(String GuiderId) {
		Cursor c = db.query("guiders", new String[] { "id" }, "id=?",
				new String[] { GuiderId }, null, null, null);
		// moveToFirst is true only when the query matched at least one row.
		Boolean exists = c.moveToFirst();
		Log.d("haveGuiderInfo", exists.toString());
		c.close();
		return exists;
	}

	public void add(String id) {

		ContentValues cv = new ContentValues();
		cv.put("id", id);

		// The row id, or -1 on failure, that insert returns is dropped, so a failed insert gives
		// no sign.
		db.insert("guiders", null, cv);
	}

}
