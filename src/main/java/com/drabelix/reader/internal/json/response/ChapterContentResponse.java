package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * The text of one chapter from the app's server.
 */
public class ChapterContentResponse extends JsonResponse {
	@Expose
	private String content;

	public String getContent() {
		return content;
	}
}
