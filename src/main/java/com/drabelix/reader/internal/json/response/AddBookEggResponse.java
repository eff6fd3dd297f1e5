/*
 * Answer holding the book's eggscount as a string, beside ret, msg and token from JsonResponse.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

public class AddBookEggResponse extends JsonResponse {
	@Expose
	private String eggscount;

	public String getEggscount() {
		return eggscount;
	}
}
