package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.BookReviewInfo;

import java.util.List;

/**
 * One page of a book's reviews. The total's key is spelled "bookreviewtotoal" as the server sends it.
 */
public class BookReviewListResponse extends JsonResponse {
	@Expose
	private String bookreviewtotoal;
	@Expose
	private List<BookReviewInfo> bookreviewlistinfo;
	@Expose
	private String nextpage;

	public String getBookreviewtotoal() {
		return bookreviewtotoal;
	}

	public List<BookReviewInfo> getBookreviewlistinfo() {
		return bookreviewlistinfo;
	}

	public String getNextpage() {
		return nextpage;
	}
}
