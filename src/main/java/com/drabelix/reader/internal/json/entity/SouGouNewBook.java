/*
 * Holds one book record parsed from JSON, including its newest and first chapters as small nested
 * objects. The nested ChapterInfo here is a separate class from the package's Parcelable
 * ChapterInfo and keeps only a name, a url and a chapterMd string. getNameMD5 hides which of two
 * JSON field names supplied the name hash.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

public class SouGouNewBook {
	@Expose
	private String bookId;
	@Expose
	private String bookName;
	@Expose
	private String info;
	@Expose
	private String author;
	@Expose
	private String type;
	@Expose
	private String status;
	@Expose
	private String imageUrlExt;
	@Expose
	private String updateTime;
	@Expose
	private ChapterInfo newestChapter;
	@Expose
	private ChapterInfo firstChapter;
	/**
	 * bookMd is a separate field from bookMD5; only the latter feeds getNameMD5.
	 */
	@Expose
	private String bookMd;
	@Expose
	private String nameMD5;
	@Expose
	private String authorMD5;
	/**
	 * Has no getter or setter of its own; it is read only as the fallback in getNameMD5.
	 */
	@Expose
	private String bookMD5;

	/**
	 * Within this class the simple name ChapterInfo means this nested type, so newestChapter and
	 * firstChapter never hold the Parcelable entity.
	 */
	public static class ChapterInfo {
		@Expose
		private String chapterName;
		@Expose
		private String chapterUrl;
		@Expose
		private String chapterMd;

		public String getChapterMd() {
			return chapterMd;
		}

		public String getChapterName() {
			return chapterName;
		}

		public String getChapterUrl() {
			return chapterUrl;
		}

		public void setChapterMd(String chapterMd) {
			this.chapterMd = chapterMd;
		}

		public void setChapterName(String chapterName) {
			this.chapterName = chapterName;
		}

		public void setChapterUrl(String chapterUrl) {
			this.chapterUrl = chapterUrl;
		}
	}

	public String getAuthor() {
		return author;
	}

	public String getAuthorMD5() {
		return authorMD5;
	}

	public String getBookId() {
		return bookId;
	}

	public String getBookMd() {
		return bookMd;
	}

	public String getBookName() {
		return bookName;
	}

	public ChapterInfo getFirstChapter() {
		return firstChapter;
	}

	public String getImageUrlExt() {
		return imageUrlExt;
	}

	public String getInfo() {
		return info;
	}

	/**
	 * Returns nameMD5 when present, else bookMD5, else null; for example JSON carrying only
	 * bookMD5 still yields a hash here.
	 */
	public String getNameMD5() {
		return (nameMD5 != null) ? nameMD5 : ((bookMD5 != null) ? bookMD5 : nameMD5);
	}

	public ChapterInfo getNewestChapter() {
		return newestChapter;
	}

	public String getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setAuthorMD5(String authorMD5) {
		this.authorMD5 = authorMD5;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setBookMd(String bookMd) {
		this.bookMd = bookMd;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setFirstChapter(ChapterInfo firstChapter) {
		this.firstChapter = firstChapter;
	}

	public void setImageUrlExt(String imageUrlExt) {
		this.imageUrlExt = imageUrlExt;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * Sets only nameMD5, which then takes precedence over any parsed bookMD5.
	 */
	public void setNameMD5(String nameMD5) {
		this.nameMD5 = nameMD5;
	}

	public void setNewestChapter(ChapterInfo newestChapter) {
		this.newestChapter = newestChapter;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
