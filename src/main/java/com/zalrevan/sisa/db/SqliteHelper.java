/*
 * Opens the database and creates a single table, guiders, with one text column. On any version
 * change onUpgrade drops the table and creates it again, so every stored row is lost.
 */
package com.zalrevan.sisa.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 建库建表：guiders 表记录已加为聊天联系人的导游的环信ID（见 DataHelper）。
 */
public class SqliteHelper extends SQLiteOpenHelper {

	public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no key or unique constraint, so the same id can be stored more than once.
		db.execSQL("CREATE TABLE IF NOT EXISTS guiders(id TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS guiders");
		onCreate(db);
	}
}
