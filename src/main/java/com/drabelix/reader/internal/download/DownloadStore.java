package com.drabelix.reader.internal.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.lanlemex.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of downloads and background tasks (AppHolder.getTaskManager). Every record is
 * also saved in SQLite (download.db), so records that have not finished survive a restart.
 */
public class DownloadStore extends SQLiteOpenHelper {
	private static final String TABLE = "download_record";

	private final Gson gson = new Gson();
	private final List<DownloadRecord> records = new ArrayList<DownloadRecord>();

	public DownloadStore(Context context) {
		super(context, "download.db", null, 1);
		load();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (type text, record_key text, class text, data text,"
				+ " PRIMARY KEY (type, record_key))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private synchronized void load() {
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "class", "data" }, null, null, null, null, "rowid");
		try {
			while (cursor.moveToNext()) {
				try {
					Class<?> cls = Class.forName(cursor.getString(0));
					records.add((DownloadRecord) gson.fromJson(cursor.getString(1), cls));
				} catch (Exception e) {
					LogUtil.x(e);
				}
			}
		} finally {
			cursor.close();
		}
	}

	/** Adds a record (replacing one of the same type and key) and saves it. */
	public synchronized void addTask(DownloadRecord record) {
		for (int i = 0; i < records.size(); i++) {
			DownloadRecord old = records.get(i);
			if (old.getType().equals(record.getType()) && old.getKey().equals(record.getKey())) {
				records.remove(i);
				break;
			}
		}
		records.add(record);
		updateRecord(record);
	}

	/** The records of one type, in the order they were added. */
	@SuppressWarnings("unchecked")
	public synchronized <T extends DownloadRecord> List<T> getTasks(String type) {
		List<T> list = new ArrayList<T>();
		for (DownloadRecord record : records) {
			if (record.getType().equals(type)) {
				list.add((T) record);
			}
		}
		return list;
	}

	/** Saves the record's current state. */
	public synchronized void updateRecord(DownloadRecord record) {
		ContentValues values = new ContentValues();
		values.put("type", record.getType());
		values.put("record_key", record.getKey());
		values.put("class", record.getClass().getName());
		values.put("data", gson.toJson(record));
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
