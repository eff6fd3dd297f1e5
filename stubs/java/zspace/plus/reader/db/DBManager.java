package zspace.plus.reader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the page engine's database manager: keeps one open SQLite database per file,
 * shared by the tables opened on it, and closes it when the last one is closed or the file is
 * removed.
 */
public class DBManager {
	private static DBManager instance;

	private final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();
	private final Map<String, Integer> users = new HashMap<String, Integer>();

	private DBManager() {
	}

	public static synchronized DBManager with(Context context) {
		if (instance == null) instance = new DBManager();
		return instance;
	}

	/** Opens (creating it and its directory when missing) or shares the database at path. */
	synchronized SQLiteDatabase open(String path) {
		String key = new File(path).getAbsolutePath();
		SQLiteDatabase database = databases.get(key);
		if (database == null || !database.isOpen()) {
			new File(key).getParentFile().mkdirs();
			database = SQLiteDatabase.openOrCreateDatabase(key, null);
			databases.put(key, database);
			users.put(key, 0);
		}
		users.put(key, users.get(key) + 1);
		return database;
	}

	/** One user of the database at path is done with it; the last one closes it. */
	synchronized void release(String path) {
		String key = new File(path).getAbsolutePath();
		Integer count = users.get(key);
		if (count == null) return;
		if (count > 1) {
			users.put(key, count - 1);
		} else {
			remove(key);
		}
	}

	/** Closes and forgets the database at path, e.g. before its file is deleted. */
	public synchronized void remove(String path) {
		String key = new File(path).getAbsolutePath();
		users.remove(key);
		SQLiteDatabase database = databases.remove(key);
		if (database != null) database.close();
	}
}
