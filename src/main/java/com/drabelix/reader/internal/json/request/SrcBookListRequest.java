package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * One page of a server book list ("srcbooklist"); no page means the first.
 */
public class SrcBookListRequest extends SimpleRequest {
	@Expose
	private String id;
	@Expose
	private String page;

	public SrcBookListRequest(Context context) {
		super(context);
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPage(String page) {
		this.page = page;
	}
}
