package zspace.plus.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the page engine's chapter store: the text of a book's chapters, by chapter id, in
 * one SQLite file per book.
 */
public class ChapterTable {
	private static final String TABLE = "chapter";

	private final DBManager manager;
	private final String path;
	private SQLiteDatabase database;

	private ChapterTable(DBManager manager, String path) {
		this.manager = manager;
		this.path = path;
		database = manager.open(path);
		database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
				+ " (chapter_id TEXT PRIMARY KEY, content TEXT, state INTEGER NOT NULL DEFAULT 0)");
	}

	/** Opens the table in dir/fileName, creating the file when missing. */
	public static ChapterTable from(Context context, String dir, String fileName) {
		return new ChapterTable(DBManager.with(context), new File(dir, fileName).getPath());
	}

	/** The stored text of the chapter, or null. */
	public String queryContent(String chapterId) {
		Cursor cursor = database.query(TABLE, new String[] { "content" }, "chapter_id = ?",
				new String[] { chapterId }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** Stores (or replaces) the text of the chapter. */
	public void saveContent(String chapterId, String content) {
		ContentValues values = new ContentValues();
		values.put("chapter_id", chapterId);
		values.put("content", content);
		values.put("state", content == null || content.length() == 0 ? ChapterState.STATE_EMPTY
				: ChapterState.STATE_STORED);
		database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** One state for each chapter the table has a row for. */
	public List<ChapterState> queryContentState() {
		List<ChapterState> states = new ArrayList<ChapterState>();
		Cursor cursor = database.query(TABLE, new String[] { "chapter_id", "state" }, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				states.add(new ChapterState(cursor.getString(0), cursor.getInt(1)));
			}
		} finally {
			cursor.close();
		}
		return states;
	}

	public void deleteAll() {
		database.delete(TABLE, null, null);
	}

	/** Done with the table; the file is closed when no other table uses it. */
	public void close() {
		if (database != null) {
			manager.release(path);
			database = null;
		}
	}
}
