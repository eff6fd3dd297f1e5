package com.drabelix.reader.internal.reader.impl;

import android.content.Context;

import com.drabelix.reader.internal.json.request.BookCatalogListRequest;
import com.drabelix.reader.internal.json.request.ChapterContentRequest;
import com.drabelix.reader.internal.json.response.BookCatalogListResponse;
import com.drabelix.reader.internal.json.response.ChapterContentResponse;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.OfflineBook;

import java.util.List;

/**
 * The chapters of a book of the app's own server: catalog (bookcataloglist) and chapter texts
 * (chaptercontent) from app.php.
 */
public class DefaultBookProvider extends OnlineBookProvider {

	public DefaultBookProvider(Context context, OfflineBook book, ReaderView readerView) {
		super(context, book, readerView);
	}

	/** Takes the server's newer catalog for the shelf book without leaving the page shown. */
	public void updateCatalog() {
		loadCatalog(false, false);
	}

	@Override
	protected List<BookCatalogItem> fetchCatalog() {
		return fetchCatalog(context, book.getBookId());
	}

	/** The catalog of a book of the app's server, or null. Blocks. */
	public static List<BookCatalogItem> fetchCatalog(Context context, String bookid) {
		BookCatalogListRequest request = new BookCatalogListRequest(context);
		request.setBookid(bookid);
		BookCatalogListResponse response = request.performRequest(BookCatalogListResponse.class);
		return response != null && "0".equals(response.getRet()) ? response.getBookcataloglistinfo() : null;
	}

	@Override
	protected String fetchChapterText(BookCatalogItem item) {
		ChapterContentRequest request = new ChapterContentRequest(context);
		request.setBookid(book.getBookId());
		request.setChapterid(item.getChapterId());
		ChapterContentResponse response = request.performRequest(ChapterContentResponse.class);
		return response != null && "0".equals(response.getRet()) ? response.getContent() : null;
	}
}
