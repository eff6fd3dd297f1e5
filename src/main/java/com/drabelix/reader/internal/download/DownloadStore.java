package com.drabelix.reader.internal.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.lanlemex.util.APThreadPool;
import com.lanlemex.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * The registry of downloads and background tasks (AppHolder.getTaskManager). Every record is
 * also saved in SQLite (download.db), so book downloads that have not finished survive a restart.
 */
public class DownloadStore extends SQLiteOpenHelper {
	private static final String TABLE = "download_record";

	private final Gson gson = new Gson();
	private final List<DownloadRecord> records = new ArrayList<DownloadRecord>();
	private final List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();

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
					DownloadRecord record = (DownloadRecord) gson.fromJson(cursor.getString(1), cls);
					// Only a book download is taken up again (TabHostActivity, at exit); any other
					// unfinished task ended with the process and would look as if it still ran.
					if (record.isFinished() || "type_download_book".equals(record.getType())) records.add(record);
				} catch (Exception e) {
					LogUtil.x(e);
				}
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Adds a record (replacing one of the same type and key), saves it and, when it is a task
	 * (Runnable), runs it on the registry's pool.
	 */
	public void addTask(DownloadRecord record) {
		submitTask(record, APThreadPool.getTaskInstance().getExecutor());
	}

	/** As addTask, running the task on the given executor. */
	public void submitTask(DownloadRecord record, Executor executor) {
		putRecord(record);
		if (record instanceof Runnable) {
			executor.execute((Runnable) record);
		}
	}

	private synchronized void putRecord(DownloadRecord record) {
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

	public void addListener(DownloadListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	/** A task has finished: its state is saved and the listeners are told. */
	public void notifyChanged(DownloadRecord record) {
		updateRecord(record);
		for (DownloadListener listener : listeners) {
			listener.onDownloadChanged(record);
		}
	}

	/** A task made progress (extra: its percent); the listeners are told. */
	public void notifyProgress(DownloadRecord record, Object extra) {
		for (DownloadListener listener : listeners) {
			listener.onDownloadProgress(record, extra);
		}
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
