/*
 * Carries update details for one book: its id and name, a chapter id, a count, the last chapter
 * title and the last update value. Every field, count included, is kept as a string exactly as
 * parsed, so callers must convert numbers themselves, and absent fields stay null.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

public class BookUpdateInfo {

	@Expose
	private String bookid;
	@Expose
	private String bookname;
	@Expose
	private String chapterid;
	@Expose
	private String count;
	@Expose
	private String lastchaptertitle;
	@Expose
	private String lastupdate;

	public String getBookid() {
		return bookid;
	}

	public String getBookname() {
		return bookname;
	}

	public String getChapterid() {
		return chapterid;
	}

	public String getCount() {
		return count;
	}

	public String getLastchaptertitle() {
		return lastchaptertitle;
	}

	public String getLastupdate() {
		return lastupdate;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public void setChapterid(String chapterid) {
		this.chapterid = chapterid;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public void setLastchaptertitle(String lastchaptertitle) {
		this.lastchaptertitle = lastchaptertitle;
	}

	public void setLastupdate(String lastupdate) {
		this.lastupdate = lastupdate;
	}
}
