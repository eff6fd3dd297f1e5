/*
 * Parsed catalog of a book. DefaultBookProvider.fetchCatalog returns bookcataloglistinfo only when
 * ret is "0", and otherwise returns null.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;

import java.util.List;

/**
 * A book's catalog from the app's server.
 */
public class BookCatalogListResponse extends JsonResponse {
	@Expose
	private List<BookCatalogItem> bookcataloglistinfo;

	public List<BookCatalogItem> getBookcataloglistinfo() {
		return bookcataloglistinfo;
	}
}
