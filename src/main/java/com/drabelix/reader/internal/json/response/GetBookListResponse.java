/*
 * Holds one page of UserBookListItem entries parsed from JSON, with a uid and a nextpage string;
 * Gson fills the @Expose fields and callers read them through the getters.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.UserBookListItem;

import java.util.List;

public class GetBookListResponse extends JsonResponse {
	@Expose
	private List<UserBookListItem> booklist;
	/**
	 * Kept as the raw string from the JSON; nothing here parses it into a number or checks it.
	 */
	@Expose
	private String nextpage;
	@Expose
	private String uid;

	public List<UserBookListItem> getBooklist() {
		return booklist;
	}

	public String getNextpage() {
		return nextpage;
	}

	public String getUid() {
		return uid;
	}

	public void setBooklist(List<UserBookListItem> booklist) {
		this.booklist = booklist;
	}

	public void setNextpage(String nextpage) {
		this.nextpage = nextpage;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

}
