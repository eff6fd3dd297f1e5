/*
 * Represents a downloaded book as a MixBook built from its book id, holding its title, a catalog
 * of BookCatalogItem entries and a ChapterTable opened on the file BookHelper names.
 * createChapterBook turns a catalog entry, or a chapter id found in the catalog, into a
 * ChapterBook whose text is queried from that table, or which is marked STATE_NO_CONTENT when none
 * is stored. The table opens in the Context constructors, reopens lazily after close or
 * unparcelling, and is released by close. Besides MixBook's fields, only bookId, bookTitle and
 * chapterList are parcelled.
 */
package com.drabelix.reader.internal.reader.book;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import zspace.plus.reader.book.Book;
import zspace.plus.reader.db.ChapterTable;

public class OfflineBook extends MixBook {
	public static final String BOOK_TYPE_OFFLINE = "book_type_offline";
	private String bookTag;
	private String bookId;
	private String bookTitle;
	private List<BookCatalogItem> chapterList;
	/**
	 * Open handle onto the book's chapter store; it is null after close or after rebuilding from a
	 * Parcel, until createChapterBook reopens it.
	 */
	private ChapterTable chapterTable;
	
	public OfflineBook(Context context, String bookId) {
		super(bookId);
		this.bookId = bookId;
		chapterList = new ArrayList<BookCatalogItem>();
		// Opens the store at once: for bookId "42" the file is book_content_42.kt in BookHelper's
		// book/book download directory.
		chapterTable = ChapterTable.from(context, BookHelper.getBookDownloadDir(context), BookHelper.getBookDownloadName(bookId));
	}
	
	/**
	 * Same as the two-argument constructor, but it also records bookTag, which writeToParcel does
	 * not save.
	 */
	public OfflineBook(Context context, String bookTag, String bookId) {
		super(bookId);
		this.bookId = bookId;
		this.bookTag = bookTag;
		chapterList = new ArrayList<BookCatalogItem>();
		chapterTable = ChapterTable.from(context, BookHelper.getBookDownloadDir(context), BookHelper.getBookDownloadName(bookId));
	}
	
	public OfflineBook(Parcel parcel) {
		super(parcel);
		bookId		= parcel.readString();
		bookTitle	= parcel.readString();
		// readArrayList needs BookCatalogItem's class loader to find its CREATOR; chapterTable is
		// not restored and stays null here.
		chapterList = parcel.readArrayList(BookCatalogItem.class.getClassLoader());
	}
	
	/**
	 * Nulls the handle after closing, so a second call does nothing and a later createChapterBook
	 * opens the table again.
	 */
	public void close() {
		if (chapterTable != null) {
			chapterTable.close();
			chapterTable = null;
		}
	}
	
	/**
	 * Returns null for a null item; otherwise the key is createKey(bookId, chapterId), for example
	 * "42-7", and the title is this book's title.
	 */
	public ChapterBook createChapterBook(Context context, BookCatalogItem chapterItem) {
		if (chapterItem == null) return null;
		String key = ChapterBook.createKey(bookId, chapterItem.getChapterId());
		ChapterBook book = new ChapterBook(key);
		book.setTitle(bookTitle);
		book.setChapterTitle(chapterItem.getChapterTitle());
		// A book rebuilt from a parcel, or one closed before, opens its table here.
		if (chapterTable == null) chapterTable = ChapterTable.from(context, BookHelper.getBookDownloadDir(context), BookHelper.getBookDownloadName(bookId));
		String content = chapterTable.queryContent(chapterItem.getChapterId());
		// no stored content for this chapter
		if (TextUtils.isEmpty(content)) book.state = Book.STATE_NO_CONTENT;
		else book.setText(content);
		// Ids and url are set after the content step, so they are present whether or not content
		// was found.
		book.setBookId(bookId);
		book.setChapterId(chapterItem.getChapterId());
		book.setUrl(chapterItem.getUrl());
		return book;
	}
	
	/**
	 * Scans chapterList in order for the first entry whose id equals chapterId, and returns null
	 * for an empty id or no match; the list starts empty, so it must be filled with setChapterList
	 * or come from a Parcel before lookups can succeed.
	 */
	public ChapterBook createChapterBook(Context context, String chapterId) {
		if (TextUtils.isEmpty(chapterId)) return null;
		BookCatalogItem chapterItem = null;
		for (int i = 0; i < chapterList.size(); i++) {
			// equals is called on the argument, already checked non-empty, so an entry with a null
			// id simply fails to match.
			if (chapterId.equals(chapterList.get(i).getChapterId())) {
				chapterItem = chapterList.get(i);
				break;
			}
		}
		return chapterItem == null ? null : createChapterBook(context, chapterItem);
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public String getBookId() {
		return bookId;
	}

	public String getBookTag() {
		return bookTag;
	}

	public String getBookTitle() {
		return bookTitle;
	}
	@Override
	public String getBookType() {
		return BOOK_TYPE_OFFLINE;
	}
	/**
	 * Returns the stored list itself, so a caller's changes affect later lookups in
	 * createChapterBook.
	 */
	public List<BookCatalogItem> getChapterList() {
		return chapterList;
	}
	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}
	public void setChapterList(List<BookCatalogItem> chapterList) {
		this.chapterList = chapterList;
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// MixBook's fields go first, matching super(parcel) in the Parcel constructor; bookTag and
		// chapterTable are not written.
		super.writeToParcel(parcel, flags);
		parcel.writeString(bookId);
		parcel.writeString(bookTitle);
		parcel.writeList(chapterList);
	}
	public static final Parcelable.Creator<OfflineBook> CREATOR = new Parcelable.Creator<OfflineBook>(){
		@Override
		public OfflineBook createFromParcel(Parcel parcel) {
			return new OfflineBook(parcel);
		}
		@Override
		public OfflineBook[] newArray(int newSize) {
			return new OfflineBook[newSize];
		}
	};
}
