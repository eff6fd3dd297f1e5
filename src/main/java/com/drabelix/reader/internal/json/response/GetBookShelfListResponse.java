/*
 * Carries a bookshelf list parsed from JSON, reusing the BookShelf type nested in
 * SynchronizeBookshelfListRequest, so request and response share one entry shape.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.request.SynchronizeBookshelfListRequest.BookShelf;

import java.util.List;

public class GetBookShelfListResponse extends JsonResponse {
	@Expose
	private List<BookShelf> bookshelf;

	public List<BookShelf> getBookshelf() {
		return bookshelf;
	}

	public void setBookshelf(List<BookShelf> bookshelf) {
		this.bookshelf = bookshelf;
	}

}
