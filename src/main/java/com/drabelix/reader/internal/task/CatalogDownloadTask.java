/*
 * Works on a background thread: run() picks the catalog source by the shelf book's foreign flag,
 * writes a non-empty catalog for a shelf book into BookCatalogCache together with its last-read
 * chapter, then marks the record finished and notifies the task registry.
 */
package com.drabelix.reader.internal.task;

import android.content.Context;

import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.download.DownloadRecord;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.request.BookCatalogListRequest;
import com.drabelix.reader.internal.json.response.BookCatalogListResponse;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.impl.ForeignBookProvider;

import java.util.List;

/**
 * Downloads a book's catalog: a book of the app's server with bookcataloglist (the answer is kept
 * in response), a shelf book of a foreign source from its site. A shelf book's catalog is stored
 * in BookCatalogCache. The end reaches the registry's listeners.
 */
public class CatalogDownloadTask extends DownloadRecord implements Runnable {
	public static final String TYPE = "type_download_catalog";

	private transient Context context;
	public String bookId;
	public ShelfBook shelfBook;
	/**
	 * Set only on the app-server path; it stays null for a foreign book or a failed request.
	 */
	public transient BookCatalogListResponse response;

	/**
	 * A task built only from a book id has no shelfBook, so it never writes to the cache.
	 */
	public CatalogDownloadTask(Context context, ShelfBook shelfBook) {
		this(context, shelfBook.getBookid());
		this.shelfBook = shelfBook;
	}

	public CatalogDownloadTask(Context context, String bookId) {
		super(TYPE);
		this.context = context.getApplicationContext();
		this.bookId = bookId;
	}

	@Override
	public String getKey() {
		return bookId;
	}

	@Override
	public void run() {
		List<BookCatalogItem> chapters;
		if (shelfBook != null && shelfBook.isForeignServer()) {
			chapters = ForeignBookProvider.fetchCatalog(shelfBook.getServertag(), bookId, shelfBook.getBookmdUsed());
		} else {
			BookCatalogListRequest request = new BookCatalogListRequest(context);
			request.setBookid(bookId);
			response = request.performRequest(BookCatalogListResponse.class);
			// Only ret "0" counts as success; any other reply leaves chapters null.
			chapters = response != null && "0".equals(response.getRet()) ? response.getBookcataloglistinfo() : null;
		}
		// A null or empty catalog leaves the stored catalog as it was.
		if (shelfBook != null && chapters != null && chapters.size() > 0) {
			BookCatalogCache cache = BookCatalogCache.getInstance(context);
			BookCatalog catalog = cache.updateCatalog(bookId, chapters);
			cache.updateReadingCatalog(bookId, cache.getField(bookId, "lastposition_chapter_id"), catalog);
		}
		// Set even when fetching failed, so a listener must check response or the cache to see the
		// outcome.
		finished = true;
		AppHolder.getInstance(context).getTaskManager().notifyChanged(this);
	}
}
