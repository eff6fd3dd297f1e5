/*
 * Represents one chapter as a MixBook of type BOOK_TYPE_CHAPTER, adding the owning book id,
 * chapter id, chapter title and an optional url. createKey builds its key from the book and
 * chapter ids. It is parcelled by writing MixBook's fields first and then its own four strings.
 */
package com.drabelix.reader.internal.reader.book;

import android.os.Parcel;
import android.os.Parcelable;

public class ChapterBook extends MixBook {
	public static final String BOOK_TYPE_CHAPTER = "book_type_chapter";
	private String bookId;
	private String chapterId;
	private String chapterTitle;
	/** 【可选】 该章节的URL**/
	private String url;
	/**
	 * Reads after MixBook's fields, in the order writeToParcel writes them: bookId, chapterId,
	 * chapterTitle, url.
	 */
	public ChapterBook(Parcel parcel) {
		super(parcel);
		bookId			= parcel.readString();
		chapterId		= parcel.readString();
		chapterTitle	= parcel.readString();
		url				= parcel.readString();
	}

	/**
	 * Only passes the key to MixBook; bookId, chapterId, chapterTitle and url stay null until
	 * their setters run, as OfflineBook.createChapterBook does.
	 */
	public ChapterBook(String key) {
		super(key);
	}
	
	/**
	 * Joins the two ids with a hyphen: book "42" and chapter "7" give "42-7". A null id is
	 * appended by StringBuilder as the text "null".
	 */
	public static String createKey(String bookId, String chapterId) {
		return new StringBuilder().append(bookId).append("-").append(chapterId).toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	public String getBookId() {
		return bookId;
	}
	@Override
	public String getBookType() {
		return BOOK_TYPE_CHAPTER;
	}
	public String getChapterId() {
		return chapterId;
	}
	public String getChapterTitle() {
		return chapterTitle;
	}

	public String getUrl() {
		return url;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}
	public void setChapterTitle(String chapterTitle) {
		this.chapterTitle = chapterTitle;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// MixBook's fields must go first, since the Parcel constructor calls super(parcel) before
		// reading the four strings.
		super.writeToParcel(parcel, flags);
		parcel.writeString(bookId);
		parcel.writeString(chapterId);
		parcel.writeString(chapterTitle);
		parcel.writeString(url);
	}
	/**
	 * Lets Android rebuild a ChapterBook from a Parcel and make typed arrays of it.
	 */
	public static final Parcelable.Creator<ChapterBook> CREATOR = new Parcelable.Creator<ChapterBook>() {
		@Override
		public ChapterBook createFromParcel(Parcel parcel) {
			return new ChapterBook(parcel);
		}

		@Override
		public ChapterBook[] newArray(int newSize) {
			return new ChapterBook[newSize];
		}
	};
}
