/*
 * Maps a JSON object with a book field and a chapter array into SouGouBook and ChapterInfo; it
 * does not extend JsonResponse, so it carries only these two fields.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.ChapterInfo;
import com.drabelix.reader.internal.json.entity.SouGouBook;

import java.util.List;

public class SouGouBookDirResponse {
	@Expose
	private SouGouBook book;
	@Expose
	private List<ChapterInfo> chapter;

	public SouGouBook getBook() {
		return book;
	}

	public List<ChapterInfo> getChapter() {
		return chapter;
	}

	public void setBook(SouGouBook book) {
		this.book = book;
	}

	public void setChapter(List<ChapterInfo> chapter) {
		this.chapter = chapter;
	}

}
