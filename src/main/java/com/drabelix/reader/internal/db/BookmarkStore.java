/*
 * Stores bookmarks in bookmark.db, one row each with an autoincrement id, tied to a book by bookid
 * and servertag. addBookmark stamps create_time and writes the new row id back into the Bookmark
 * it was given. getBookmarks reads one book's rows newest first, and deleteBookmark removes a row
 * by that id. All access goes through one helper per application context, and the public methods
 * are synchronized on it.
 */
package com.drabelix.reader.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.drabelix.reader.internal.entity.Bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarks of every book, in SQLite (bookmark.db). A book is its id with its server tag; an
 * empty tag is the app's own server, as Bookmark.getServertag has it.
 */
public class BookmarkStore extends SQLiteOpenHelper {
	private static final String TABLE = "bookmark";
	/**
	 * getBookmarks reads the cursor by position in this order, so this list and its setters must
	 * stay aligned.
	 */
	private static final String[] COLUMNS = { "id", "bookid", "servertag", "digest", "chapter_id", "chapter_title",
			"byte_index", "char_index", "isnative", "create_time" };

	private static BookmarkStore sInstance;
	private final Context appContext;

	private BookmarkStore(Context appContext) {
		super(appContext, "bookmark.db", null, 1);
		this.appContext = appContext;
	}

	public static synchronized BookmarkStore getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// A new helper is made when a different application context asks for one.
		if (sInstance == null || sInstance.appContext != appContext) {
			sInstance = new BookmarkStore(appContext);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id integer primary key autoincrement, bookid text, servertag text,"
				+ " digest text, chapter_id text, chapter_title text, byte_index integer, char_index integer,"
				+ " isnative integer, create_time integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static String tagOf(String servertag) {
		// The lookup side turns a null or empty tag into the fixed default tag, so such a query
		// matches only rows stored under that tag.
		return TextUtils.isEmpty(servertag) ? "kuaiting" : servertag;
	}

	/** The book's bookmarks, newest first. */
	public synchronized List<Bookmark> getBookmarks(String bookid, String servertag) {
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		Cursor c = getReadableDatabase().query(TABLE, COLUMNS, "bookid = ? AND servertag = ?",
				new String[] { bookid, tagOf(servertag) }, null, null, "create_time DESC, id DESC");
		try {
			while (c.moveToNext()) {
				Bookmark bookmark = new Bookmark();
				bookmark.setId(c.getInt(0));
				bookmark.setBookid(c.getString(1));
				bookmark.setServertag(c.getString(2));
				bookmark.setDigest(c.getString(3));
				bookmark.setLastpositionChapterId(c.getString(4));
				bookmark.setLastpositionChapterTitle(c.getString(5));
				bookmark.setLastpositionByteIndex(c.getInt(6));
				bookmark.setLastpositionCharIndex(c.getInt(7));
				bookmark.setIsnative(c.getInt(8));
				bookmark.setCreateTimeMillis(c.getLong(9));
				bookmarks.add(bookmark);
			}
		} finally {
			c.close();
		}
		return bookmarks;
	}

	/** Stores the bookmark, stamping its creation time and giving it its new id. */
	public synchronized void addBookmark(Bookmark bookmark) {
		// Stamped on the object before it is written, so the caller's Bookmark and the stored row
		// carry the same time.
		bookmark.setCreateTimeMillis(System.currentTimeMillis());
		ContentValues v = new ContentValues();
		v.put("bookid", bookmark.getBookid());
		// The tag is stored as the Bookmark returns it, without tagOf.
		v.put("servertag", bookmark.getServertag());
		v.put("digest", bookmark.getDigest());
		v.put("chapter_id", bookmark.getLastpositionChapterId());
		v.put("chapter_title", bookmark.getLastpositionChapterTitle());
		v.put("byte_index", bookmark.getLastpositionByteIndex());
		v.put("char_index", bookmark.getLastpositionCharIndex());
		v.put("isnative", bookmark.getIsnative() ? 1 : 0);
		v.put("create_time", bookmark.getCreateTimeMillis());
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so a failed
		// add leaves the id at -1.
		bookmark.setId((int) getWritableDatabase().insert(TABLE, null, v));
	}

	public synchronized void deleteBookmark(int id) {
		// Takes the id that addBookmark assigned or getBookmarks read; an unknown id deletes
		// nothing.
		getWritableDatabase().delete(TABLE, "id = ?", new String[] { String.valueOf(id) });
	}
}
