package com.drabelix.reader.internal.download;

import com.drabelix.reader.internal.entity.ShelfBook;

/**
 * The download of a whole shelf book; kept in DownloadStore until it has finished, so an
 * unfinished one is taken up again at exit (TabHostActivity) by DownloadBooksService.
 */
public class BookDownloadRecord extends DownloadRecord {
	public static final String TYPE = "type_download_book";

	public String bookId;
	public ShelfBook book;
	boolean requested;

	public BookDownloadRecord(ShelfBook book) {
		super(TYPE);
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
}
