package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * The server's own book search ("searchbooklist") for a keyword.
 */
public class SearchBookListRequest extends SimpleRequest {
	@Expose
	private String keyword;

	public SearchBookListRequest(Context context) {
		super(context);
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
