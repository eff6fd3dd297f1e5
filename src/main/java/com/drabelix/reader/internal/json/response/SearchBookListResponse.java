/*
 * One page of search results as StoreBook items. nextpage is a string, and the fields inherited
 * from JsonResponse carry ret and msg.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.List;

public class SearchBookListResponse extends JsonResponse {
	@Expose
	private List<StoreBook> searchbooklistinfo;
	@Expose
	private String nextpage;

	public List<StoreBook> getSearchbooklistinfo() {
		return searchbooklistinfo;
	}

	public String getNextpage() {
		return nextpage;
	}
}
