/*
 * Answer holding the book's praisescount as a string, beside the ret, msg and token of
 * JsonResponse.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

public class AddBookPraiseResponse extends JsonResponse {
	@Expose
	private String praisescount;

	public String getPraisescount() {
		return praisescount;
	}
}
