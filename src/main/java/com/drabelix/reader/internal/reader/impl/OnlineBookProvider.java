package com.drabelix.reader.internal.reader.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.reader.book.ChapterBook;
import com.drabelix.reader.internal.reader.book.OfflineBook;

import java.util.List;

import zspace.plus.reader.book.Book;
import zspace.plus.reader.book.BookProvider;
import zspace.plus.reader.db.ChapterTable;
import zspace.plus.reader.layout.text.ByteIndex;

/**
 * Supplies the reader with the chapters of a book read online: the chapter list of the book,
 * each chapter's text from the book's chapter store, and the catalog and the texts missing there
 * from the book's source (the subclass).
 */
public abstract class OnlineBookProvider implements BookProvider {
	protected final Context context;
	public final OfflineBook book;
	protected final ReaderView readerView;
	/** The chapter to open once the catalog is downloaded; the first one when null. */
	public String startChapterId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String pendingKey;
	private ByteIndex pendingAt;

	protected OnlineBookProvider(Context context, OfflineBook book, ReaderView readerView) {
		this.context = context;
		this.book = book;
		this.readerView = readerView;
	}

	/** The book's catalog from its source, or null. Blocks. */
	protected abstract List<BookCatalogItem> fetchCatalog();

	/** The chapter's text from the book's source, or null. Blocks. */
	protected abstract String fetchChapterText(BookCatalogItem item);

	private int indexOf(Book chapter) {
		if (chapter instanceof ChapterBook) {
			String chapterId = ((ChapterBook) chapter).getChapterId();
			List<BookCatalogItem> chapters = book.getChapterList();
			for (int i = 0; chapters != null && i < chapters.size(); i++) {
				if (chapters.get(i).getChapterId() != null && chapters.get(i).getChapterId().equals(chapterId)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public boolean hasNeighbor(Book current, boolean next) {
		int index = indexOf(current);
		return index != -1 && (next ? index < book.getChapterList().size() - 1 : index > 0);
	}

	@Override
	public Book getNeighbor(Book current, boolean next) {
		if (!hasNeighbor(current, next)) return null;
		return book.createChapterBook(context, book.getChapterList().get(indexOf(current) + (next ? 1 : -1)));
	}

	@Override
	public void close() {
		book.close();
	}

	/**
	 * Opens the chapter at the given place (its start for null), or the first chapter when the id
	 * is not in the catalog. A chapter whose text is not stored yet is opened empty; the reader
	 * reports it (event 2) and the text is fetched with downloadChapter.
	 */
	public void jumpToChapter(String chapterId, ByteIndex at) {
		ChapterBook chapter = book.createChapterBook(context, chapterId);
		if (chapter == null && book.getChapterList() != null && book.getChapterList().size() > 0) {
			chapter = book.createChapterBook(context, book.getChapterList().get(0));
			at = null;
		}
		if (chapter == null) return;
		pendingKey = chapter.getKey();
		pendingAt = at;
		readerView.openBook(chapter, at);
	}

	/** Opens the chapter again once its text is stored, at the place it was first asked for. */
	public void reopenChapter(BookCatalogItem item) {
		String key = ChapterBook.createKey(book.getBookId(), item.getChapterId());
		jumpToChapter(item.getChapterId(), key.equals(pendingKey) ? pendingAt : null);
	}

	/** Fetches the chapter's text from the source into the book's chapter store. Blocks. */
	public boolean downloadChapter(BookCatalogItem item) {
		String text = fetchChapterText(item);
		if (TextUtils.isEmpty(text)) return false;
		ChapterTable table = ChapterTable.from(context, BookHelper.getBookDownloadDir(context),
				BookHelper.getBookDownloadName(book.getBookId()));
		try {
			table.saveContent(item.getChapterId(), text);
		} finally {
			table.close();
		}
		return true;
	}

	/** Fetches the given chapters that are not stored yet, in the background. */
	public void cacheChapters(final List<BookCatalogItem> chapters) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ChapterTable table = ChapterTable.from(context, BookHelper.getBookDownloadDir(context),
						BookHelper.getBookDownloadName(book.getBookId()));
				int failed = 0;
				try {
					for (BookCatalogItem item : chapters) {
						if (TextUtils.isEmpty(table.queryContent(item.getChapterId())) && !downloadChapter(item)) {
							failed++;
						}
					}
				} finally {
					table.close();
				}
				toast(failed == 0 ? "预读完成" : "预读完成, " + failed + "章下载失败");
			}
		}).start();
	}

	/** Downloads the catalog, then opens startChapterId (or the first chapter). */
	public void downloadCatalog() {
		loadCatalog(true, false);
	}

	/** Downloads the catalog again and keeps the newer one, staying on the page shown. */
	public void refreshCatalog() {
		loadCatalog(false, true);
	}

	protected void loadCatalog(final boolean open, final boolean report) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<BookCatalogItem> chapters = fetchCatalog();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (chapters == null || chapters.size() == 0) {
							if (open || report) APUtil.toast(context, "获取目录失败", Toast.LENGTH_SHORT);
							return;
						}
						book.setChapterList(chapters);
						storeCatalog(chapters);
						if (open) {
							jumpToChapter(startChapterId, null);
						} else if (report) {
							APUtil.toast(context, "目录已更新", Toast.LENGTH_SHORT);
						}
					}
				});
			}
		}).start();
	}

	/** Keeps the catalog of a shelf book in the shelf's store. */
	private void storeCatalog(List<BookCatalogItem> chapters) {
		BookCatalogCache cache = BookCatalogCache.getInstance(context);
		if (cache.containsBook(book.getBookId())) {
			cache.updateCatalog(book.getBookId(), chapters);
			cache.updateField(book.getBookId(), "need_update", "0");
		}
	}

	private void toast(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				APUtil.toast(context, message, Toast.LENGTH_SHORT);
			}
		});
	}
}
