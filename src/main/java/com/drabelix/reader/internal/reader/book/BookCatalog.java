package com.drabelix.reader.internal.reader.book;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A book's chapter list, stored as JSON (@Expose fields) in BookCatalogCache.
 */
public class BookCatalog {
	@Expose
	private List<BookCatalogItem> chapterList;

	public List<BookCatalogItem> getChapterList() {
		return chapterList;
	}

	public void setChapterList(List<BookCatalogItem> chapterList) {
		this.chapterList = chapterList;
	}
}
