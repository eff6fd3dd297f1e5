/*
 * Keeps the shelf in SQLite (book_catalog.db). Table shelf_book holds one row per bookid with the
 * COLUMNS fields plus catalogcontent, and shelf_order marks pinned books. addShelfBook and
 * updateLastPosition stamp lastmodify, which sets the getShelfBooks order. Catalog JSON is written
 * by updateCatalog and updateCatalogContent and read back only as text through getCatalogContent.
 * updateReadingCatalog derives chapter_count_remain from a catalog the caller passes in.
 */
package com.drabelix.reader.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.GsonBuilder;

import com.drabelix.reader.internal.entity.BookShelfOrder;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The shelf and its catalogs: one SQLite row per shelf book, holding the book's fields, its
 * catalog JSON (BookCatalog, @Expose fields) with the last chapter's title, and the reading
 * position.
 */
public class BookCatalogCache extends SQLiteOpenHelper {
	private static final String TABLE = "shelf_book";
	private static final String ORDER_TABLE = "shelf_order";
	/**
	 * readBook reads by position in this order, from 0 (bookid) to 27 (authormd5), so a column
	 * added or moved here must be matched there. onCreate builds the table from this list with
	 * entry 0 as the primary key. catalogcontent is not in the list, so shelf queries never load
	 * catalog JSON.
	 */
	private static final String[] COLUMNS = { "bookid", "title", "servertag", "image", "star", "author",
			"description", "wordtotal", "totalviews", "categoryname", "finishflag", "lastposition_char_index",
			"lastposition_byte_index", "lastposition_chapter_id", "lastposition_chapter_title", "lastupdate",
			"isnative", "path", "hasnew", "chapter_count_remain", "lastmodify", "manualclassify", "need_update",
			"last_chapter_title", "book_md", "book_new_md", "namemd5", "authormd5" };

	private static BookCatalogCache sInstance;
	private final Context appContext;

	private BookCatalogCache(Context appContext) {
		super(appContext, "book_catalog.db", null, 1);
		this.appContext = appContext;
	}

	/** One store per application. */
	public static synchronized BookCatalogCache getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// A new helper is made when a different application context asks, so the helper always
		// uses the context it was asked with.
		if (sInstance == null || sInstance.appContext != appContext) {
			sInstance = new BookCatalogCache(appContext);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (bookid text primary key");
		for (int i = 1; i < COLUMNS.length; i++) {
			// Types follow from the names: entries ending in _index, plus isnative, lastmodify and
			// need_update, are integer, and all others are text. So lastposition_char_index is an
			// integer, while hasnew ("1"/"0") and chapter_count_remain are text.
			sql.append(", ").append(COLUMNS[i]).append(COLUMNS[i].endsWith("_index")
					|| "isnative".equals(COLUMNS[i]) || "lastmodify".equals(COLUMNS[i])
					|| "need_update".equals(COLUMNS[i]) ? " integer" : " text");
		}
		sql.append(", catalogcontent text)");
		db.execSQL(sql.toString());
		// Pinning lives apart from shelf_book, so replacing a book's row with addShelfBook keeps
		// its pin; removeShelfBook clears both tables.
		db.execSQL("CREATE TABLE " + ORDER_TABLE + " (bookid text primary key, on_top integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Needs a cursor projected with COLUMNS. hasnew is true only for the text "1", and the book
	 * gets no catalog from here.
	 */
	private static ShelfBook readBook(Cursor c) {
		ShelfBook book = new ShelfBook();
		book.setBookid(c.getString(0));
		book.setTitle(c.getString(1));
		book.setServertag(c.getString(2));
		book.setImage(c.getString(3));
		book.setStar(c.getString(4));
		book.setAuthor(c.getString(5));
		book.setDescription(c.getString(6));
		book.setWordtotal(c.getString(7));
		book.setTotalviews(c.getString(8));
		book.setCategoryname(c.getString(9));
		book.setFinishflag(c.getString(10));
		book.setLastpositionCharIndex(c.getInt(11));
		book.setLastpositionByteIndex(c.getInt(12));
		book.setLastpositionChapterId(c.getString(13));
		book.setLastpositionChapterTitle(c.getString(14));
		book.setLastupdate(c.getString(15));
		book.setIsnative(c.getInt(16));
		book.setPath(c.getString(17));
		book.setHasnew("1".equals(c.getString(18)));
		book.setChapterCountRemain(c.getString(19));
		book.setLastmodify(c.getLong(20));
		book.setManualclassify(c.getString(21));
		book.setNeedUpdate(c.getInt(22));
		book.setLastChapterTitle(c.getString(23));
		book.setBookmd(c.getString(24));
		book.setBooknewmd(c.getString(25));
		book.setNamemd5(c.getString(26));
		book.setAuthormd5(c.getString(27));
		return book;
	}

	/** The shelf, most recently changed first; empty when the shelf is empty. */
	public synchronized List<ShelfBook> getShelfBooks() {
		List<ShelfBook> books = new ArrayList<ShelfBook>();
		// Newest lastmodify first, so saving a reading position moves a book to the front. Pins
		// are not applied here; the caller reads them with getShelfOrders.
		Cursor c = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "lastmodify DESC");
		try {
			while (c.moveToNext()) {
				books.add(readBook(c));
			}
		} finally {
			c.close();
		}
		return books;
	}

	/** A fresh copy of the shelf book, or null when it is not on the shelf. */
	public synchronized ShelfBook getShelfBook(String bookid) {
		Cursor c = getReadableDatabase().query(TABLE, COLUMNS, "bookid = ?", new String[] { bookid }, null, null, null);
		try {
			return c.moveToFirst() ? readBook(c) : null;
		} finally {
			c.close();
		}
	}

	public boolean containsBook(String bookid) {
		// A row found by bookid = ? holds that same bookid, so the result is null only when no row
		// matches.
		return getField(bookid, "bookid") != null;
	}

	/** Puts the book on the shelf (replacing the row of the same id, catalog included). */
	public synchronized void addShelfBook(ShelfBook book) {
		ContentValues v = new ContentValues();
		v.put("bookid", book.getBookid());
		v.put("title", book.getTitle());
		v.put("servertag", book.getServertag());
		v.put("image", book.getImage());
		v.put("star", book.getStar());
		v.put("author", book.getAuthor());
		v.put("description", book.getDescription());
		v.put("wordtotal", book.getWordtotal());
		v.put("totalviews", book.getTotalviews());
		v.put("categoryname", book.getCategoryname());
		v.put("finishflag", book.getFinishflag());
		v.put("lastposition_char_index", book.getLastpositionCharIndex());
		v.put("lastposition_byte_index", book.getLastpositionByteIndex());
		v.put("lastposition_chapter_id", book.getLastpositionChapterId());
		v.put("lastposition_chapter_title", book.getLastpositionChapterTitle());
		v.put("lastupdate", book.getLastupdate());
		v.put("isnative", book.getIsnative() ? 1 : 0);
		v.put("path", book.getPath());
		v.put("hasnew", book.getHasnew() ? "1" : "0");
		v.put("chapter_count_remain", book.getChapterCountRemain());
		// Always the time of this call, not the book's own value, so adding puts the book first in
		// getShelfBooks.
		v.put("lastmodify", System.currentTimeMillis());
		v.put("manualclassify", book.getManualclassify());
		v.put("need_update", book.getNeedUpdate());
		v.put("last_chapter_title", book.getLastChapterTitle());
		v.put("book_md", book.getBookmd());
		v.put("book_new_md", book.getBooknewmd());
		v.put("namemd5", book.getNamemd5());
		v.put("authormd5", book.getAuthormd5());
		v.put("catalogcontent", book.getCatalogcontent());
		// CONFLICT_REPLACE deletes the old row with this bookid and inserts this one. Every column
		// comes from the book given, so a null catalog here drops the stored one.
		getWritableDatabase().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Takes the book (and its place on top) off the shelf. */
	public synchronized void removeShelfBook(String bookid) {
		getWritableDatabase().delete(TABLE, "bookid = ?", new String[] { bookid });
		getWritableDatabase().delete(ORDER_TABLE, "bookid = ?", new String[] { bookid });
	}

	/** Sets the book on top of the shelf. */
	public synchronized void setOnTop(String bookid) {
		ContentValues v = new ContentValues();
		v.put("bookid", bookid);
		v.put("on_top", 1);
		// REPLACE keeps one shelf_order row per bookid, so pinning twice still leaves one row.
		// Nothing checks that the book is on the shelf.
		getWritableDatabase().insertWithOnConflict(ORDER_TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The books set on top. */
	public synchronized List<BookShelfOrder> getShelfOrders() {
		List<BookShelfOrder> orders = new ArrayList<BookShelfOrder>();
		Cursor c = getReadableDatabase().query(ORDER_TABLE, new String[] { "bookid", "on_top" }, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				BookShelfOrder order = new BookShelfOrder();
				order.setBookId(c.getString(0));
				// In this class only setOnTop writes shelf_order, and it writes 1, so every order
				// read here is on top.
				order.setOnTop(c.getInt(1) == 1);
				orders.add(order);
			}
		} finally {
			c.close();
		}
		return orders;
	}

	/** One column of the book's row, or null when the book or the value is missing. */
	public synchronized String getField(String bookid, String column) {
		// column is put into the query unquoted, so it must be a real column name. The value comes
		// back as text whatever the column's type.
		Cursor c = getReadableDatabase().query(TABLE, new String[] { column }, "bookid = ?", new String[] { bookid }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public synchronized void updateField(String bookid, String column, String value) {
		ContentValues v = new ContentValues();
		v.put(column, value);
		// The value goes in as text; in an integer column SQLite's type affinity stores numeric
		// text as a number.
		update(bookid, v);
	}

	private void update(String bookid, ContentValues v) {
		// For a bookid not on the shelf this writes nothing and creates no row.
		getWritableDatabase().update(TABLE, v, "bookid = ?", new String[] { bookid });
	}

	/** The catalog JSON of the book, or null. */
	public String getCatalogContent(String bookid) {
		return getField(bookid, "catalogcontent");
	}

	/** Stores the catalog JSON and its last chapter's title (nulls clear them). */
	public synchronized void updateCatalogContent(String bookid, String catalogJson, String lastChapterTitle) {
		ContentValues v = new ContentValues();
		v.put("catalogcontent", catalogJson);
		v.put("last_chapter_title", lastChapterTitle);
		update(bookid, v);
	}

	/**
	 * Stores the chapters as the book's catalog JSON (BookCatalog, @Expose fields) with the last
	 * one's title (null for none), and returns that catalog.
	 */
	public BookCatalog updateCatalog(String bookid, List<BookCatalogItem> chapters) {
		BookCatalog catalog = new BookCatalog();
		catalog.setChapterList(chapters);
		// For 120 chapters this stores the title of item 119; an empty list stores null.
		String lastTitle = chapters.isEmpty() ? null : chapters.get(chapters.size() - 1).getChapterTitle();
		updateCatalogContent(bookid, new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(catalog),
				lastTitle);
		return catalog;
	}

	/**
	 * Counts the chapters after chapterId (the whole catalog when it is not found) as the
	 * chapters left to read. A null catalog changes nothing.
	 */
	public synchronized void updateReadingCatalog(String bookid, String chapterId, BookCatalog catalog) {
		if (catalog == null || catalog.getChapterList() == null) return;
		List<BookCatalogItem> chapters = catalog.getChapterList();
		// Starts at the full count, so a chapterId that is null or not found leaves every chapter
		// remaining. For example, 10 chapters with chapterId at index 3 give 10 - 3 - 1 = 6; at
		// index 9 they give 0; an empty list gives 0.
		int remain = chapters.size();
		for (int i = 0; i < chapters.size(); i++) {
			if (chapters.get(i).getChapterId() != null && chapters.get(i).getChapterId().equals(chapterId)) {
				remain = chapters.size() - i - 1;
				break;
			}
		}
		updateField(bookid, "chapter_count_remain", String.valueOf(remain));
	}

	public synchronized void updateLastPosition(String bookid, String chapterId, String chapterTitle, int byteIndex, int charIndex) {
		ContentValues v = new ContentValues();
		v.put("lastposition_chapter_id", chapterId);
		v.put("lastposition_chapter_title", chapterTitle);
		v.put("lastposition_byte_index", byteIndex);
		v.put("lastposition_char_index", charIndex);
		// Saving a position also stamps lastmodify, which moves the book to the front of the shelf
		// order.
		v.put("lastmodify", System.currentTimeMillis());
		update(bookid, v);
	}

	public void clearLastPosition(String bookid) {
		// Clears the chapter and zeros both indexes, yet still bumps lastmodify like any position
		// save.
		updateLastPosition(bookid, null, null, 0, 0);
	}
}
