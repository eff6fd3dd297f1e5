package com.drabelix.reader.internal.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.ArrayList;
import java.util.List;

/**
 * The browsing history: the store books opened in the detail screen, newest first, each book once.
 * Kept as JSON in the preferences file "book_history".
 */
public class BookHistoryManager {
	private static final String KEY_BOOKS = "books";

	private static BookHistoryManager instance;

	private final Context appContext;
	private final SharedPreferences prefs;
	private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	private BookHistoryManager(Context context) {
		appContext = context.getApplicationContext();
		prefs = appContext.getSharedPreferences("book_history", Context.MODE_PRIVATE);
	}

	/** One history per application. */
	public static synchronized BookHistoryManager getInstance(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new BookHistoryManager(context);
		}
		return instance;
	}

	public synchronized List<StoreBook> getBooks() {
		String json = prefs.getString(KEY_BOOKS, null);
		if (TextUtils.isEmpty(json)) {
			return new ArrayList<StoreBook>();
		}
		return gson.fromJson(json, new TypeToken<List<StoreBook>>() {
		}.getType());
	}

	/** Puts the book first, dropping its earlier entry (same id and server tag). */
	public synchronized void addBook(StoreBook book) {
		List<StoreBook> books = getBooks();
		for (int i = 0; i < books.size(); i++) {
			StoreBook old = books.get(i);
			if (TextUtils.equals(old.getBookid(), book.getBookid())
					&& TextUtils.equals(old.getServertag(), book.getServertag())) {
				books.remove(i);
				break;
			}
		}
		books.add(0, book);
		prefs.edit().putString(KEY_BOOKS, gson.toJson(books)).commit();
	}

	public synchronized void clearBooks() {
		prefs.edit().remove(KEY_BOOKS).commit();
	}
}
