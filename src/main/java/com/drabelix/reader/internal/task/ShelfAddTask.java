package com.drabelix.reader.internal.task;

import android.content.Context;

import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.impl.DefaultBookProvider;
import com.drabelix.reader.internal.reader.impl.ForeignBookProvider;

import java.util.List;

/**
 * Follows a store book onto the shelf: fetches its catalog (from the app's server or the book's
 * source) and stores it with the shelf book.
 */
public class ShelfAddTask extends BaseTask {
	public static final String TYPE = "type_shelf_add";

	public String bookId;
	public ShelfBook book;

	public ShelfAddTask(Context context, ShelfBook book) {
		super(context, TYPE);
		this.book = book;
		this.bookId = book.getBookid();
	}

	@Override
	public String getKey() {
		return bookId;
	}

	@Override
	protected boolean execute() {
		List<BookCatalogItem> chapters = fetchCatalog(context, book);
		if (chapters == null) {
			return false;
		}
		BookCatalogCache cache = BookCatalogCache.getInstance(context);
		// A book taken off the shelf meanwhile keeps no catalog.
		if (cache.containsBook(bookId) && chapters.size() > 0) {
			cache.updateCatalog(bookId, chapters);
		}
		return true;
	}

	/** The catalog of the book from the app's server or its foreign source, or null. Blocks. */
	static List<BookCatalogItem> fetchCatalog(Context context, ShelfBook book) {
		return book.isForeignServer()
				? ForeignBookProvider.fetchCatalog(book.getServertag(), book.getBookid(), book.getBookmdUsed())
				: DefaultBookProvider.fetchCatalog(context, book.getBookid());
	}
}
