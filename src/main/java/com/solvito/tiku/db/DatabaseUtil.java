/*
 * Keeps one row per recording id in a single-table SQLite database, holding its download status
 * and local file path. Rows are read back as a LiveVod and written from one. Both methods open the
 * database on each call through the same helper.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

public class DatabaseUtil {

	private static final String TABLE = "livevod";
	private SQLiteOpenHelper helper;

	public DatabaseUtil(Context context) {
		// Opening is lazy: the helper makes tiku.db and runs onCreate only on the first
		// get…Database() call in the methods below, not here.
		helper = new SQLiteOpenHelper(context, "tiku.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * An id with no row still gives a LiveVod, holding the empty-string defaults, rather than
	 * null.
	 */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { "status", "localPath" },
				"vodId = ?", new String[] { vodId }, null, null, null);
		if (cursor.moveToFirst()) {
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
		}
		cursor.close();
		return vod;
	}

	/**
	 * replace() drops any row with the same vodId primary key and inserts this one, so one call
	 * both adds and overwrites; the key is the vodId argument, not a field of vod.
	 */
	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("vodId", vodId);
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		helper.getWritableDatabase().replace(TABLE, null, values);
	}
}
