package com.drabelix.reader.internal.task;

import android.content.Context;
import android.text.TextUtils;

import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.download.DownloadStore;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.reader.book.OfflineBook;
import com.drabelix.reader.internal.reader.impl.DefaultBookProvider;
import com.drabelix.reader.internal.reader.impl.ForeignBookProvider;
import com.drabelix.reader.internal.reader.impl.OnlineBookProvider;

import java.util.List;

import zspace.plus.reader.db.ChapterTable;

/**
 * The download of a whole shelf book, and its record ("type_download_book") in the task registry:
 * every chapter of the book's catalog that is not stored yet is fetched into the book's chapter
 * store, its progress (percent) told to the registry's listeners. It stays unfinished until every
 * chapter is stored, so an unfinished one is taken up again at exit (TabHostActivity) by
 * DownloadBooksService.
 */
public class DownloadBookTask extends BaseTask {
	public static final String TYPE = "type_download_book";

	public String bookId;
	public ShelfBook book;
	boolean requested;

	public DownloadBookTask(Context context, ShelfBook book) {
		super(context, TYPE);
		this.book = book;
		this.bookId = book.getBookid();
	}

	@Override
	public String getKey() {
		return bookId;
	}

	/** Marks that the download was handed to the background download service. */
	public void markRequested() {
		requested = true;
	}

	@Override
	protected boolean execute() {
		// A book taken off the shelf is not downloaded any more.
		if (!BookCatalogCache.getInstance(context).containsBook(bookId)) {
			return true;
		}
		List<BookCatalogItem> chapters = ShelfAddTask.fetchCatalog(context, book);
		if (chapters == null) {
			return false;
		}
		OfflineBook offlineBook = new OfflineBook(context, bookId);
		OnlineBookProvider provider = book.isForeignServer()
				? new ForeignBookProvider(context, offlineBook, book, null)
				: new DefaultBookProvider(context, offlineBook, null);
		ChapterTable table = ChapterTable.from(context, BookHelper.getBookDownloadDir(context),
				BookHelper.getBookDownloadName(bookId));
		DownloadStore registry = AppHolder.getInstance(context).getTaskManager();
		boolean complete = true;
		try {
			for (int i = 0; i < chapters.size(); i++) {
				if (isCancelled()) {
					return false;
				}
				BookCatalogItem item = chapters.get(i);
				if (TextUtils.isEmpty(table.queryContent(item.getChapterId())) && !provider.downloadChapter(item)) {
					complete = false;
				}
				registry.notifyProgress(this, (i + 1) * 100 / chapters.size());
			}
		} finally {
			table.close();
			provider.close();
		}
		return complete;
	}
}
