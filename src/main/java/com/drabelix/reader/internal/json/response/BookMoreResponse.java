/*
 * Answer holding the book's morecount as a string, beside ret, msg and token from JsonResponse.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

public class BookMoreResponse extends JsonResponse {
	@Expose
	private String morecount;

	public String getMorecount() {
		return morecount;
	}
}
