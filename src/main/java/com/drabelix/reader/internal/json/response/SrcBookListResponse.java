package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.List;

/**
 * One page of a server book list as StoreBook items. nextpage is a string, the type
 * SrcBookListRequest.setPage takes for the following page.
 */
public class SrcBookListResponse extends JsonResponse {
	@Expose
	private List<StoreBook> srcbooklistinfo;
	@Expose
	private String nextpage;

	public List<StoreBook> getSrcbooklistinfo() {
		return srcbooklistinfo;
	}

	public String getNextpage() {
		return nextpage;
	}
}
