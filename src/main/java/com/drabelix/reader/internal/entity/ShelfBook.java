/*
 * Parcelable record for a book on the shelf, covering store metadata, the reader's last position,
 * a native-file flag, update state and digest strings. It is built from a store record by the
 * StoreBook constructor or fromStoreBook, from a local file path by fromNativeBook, or from a
 * Parcel through CREATOR, and toStoreBook maps it back to a StoreBook. Several String fields act
 * as flags: hasnew reads as true only when it equals "1", and the source tag decides whether a
 * book counts as foreign. getBookmdUsed picks the newer digest when present, and that is the
 * digest toStoreBook passes on.
 */
package com.drabelix.reader.internal.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.reader.book.NativeBook;

public class ShelfBook implements Parcelable {

	private String title;
	private String bookid;
	private String servertag; // 书的来源
	private String image;
	private String star;
	private String author;
	private String description;
	private String wordtotal;
	private String totalviews;
	private String categoryname;
	private String finishflag;
	private int lastpositionCharIndex;
	private int lastpositionByteIndex;
	private String lastpositionChapterId;
	private String lastpositionChapterTitle;
	private String lastupdate;
	/**
	 * Int flag as in Bookmark: 0 for store books, 1 from fromNativeBook, and any non-zero value
	 * reads as true.
	 */
	private int isnative;
	private String path;
	/**
	 * Kept as "1" or "0" text by setHasnew; the null left by the constructors reads as false.
	 */
	private String hasnew; // 是否有新章节
	private String chapterCountRemain;

	/**
	 * Not written to the Parcel, so it comes back as 0 after a parcel round trip; catalogcontent,
	 * manualclassify, chapterCountRemain and lastChapterTitle likewise come back null.
	 */
	private long lastmodify;

	private String catalogcontent;
	private String manualclassify; // 人工分类

	private int needUpdate;
	private String lastChapterTitle;

	/**
	 * bookmd is the digest from the store record; booknewmd is a replacement that getBookmdUsed
	 * prefers whenever it is non-empty.
	 */
	private String bookmd;
	private String booknewmd;
	private String namemd5;
	private String authormd5;

	public ShelfBook() {

	}

	// Parcelling part
	public ShelfBook(Parcel in) {
		// Reads must follow writeToParcel's order exactly: sixteen strings, four ints, then the
		// four digest strings; any mismatch shifts every later value.
		this.bookid = in.readString();
		this.title = in.readString();
		this.author = in.readString();
		this.description = in.readString();
		this.image = in.readString();
		this.finishflag = in.readString();
		this.categoryname = in.readString();
		this.star = in.readString();
		this.totalviews = in.readString();
		this.wordtotal = in.readString();
		this.lastupdate = in.readString();
		this.path = in.readString();
		this.servertag = in.readString();
		this.hasnew = in.readString();
		this.lastpositionChapterId = in.readString();
		this.lastpositionChapterTitle = in.readString();
		this.lastpositionByteIndex = in.readInt();
		this.lastpositionCharIndex = in.readInt();
		this.isnative = in.readInt();
		this.needUpdate = in.readInt();

		this.bookmd = in.readString();
		this.booknewmd = in.readString();
		this.namemd5 = in.readString();
		this.authormd5 = in.readString();
	}

	/**
	 * Copies the store fields one to one, with the store word count becoming wordtotal, and resets
	 * the position to a null chapter, zero offsets and not native; booknewmd, hasnew, path and
	 * needUpdate stay null or 0.
	 */
	public ShelfBook(StoreBook storeBook) {
		bookid = storeBook.getBookid();
		title = storeBook.getTitle();
		author = storeBook.getAuthor();
		description = storeBook.getDescription();
		image = storeBook.getImage();
		finishflag = storeBook.getFinishflag();
		categoryname = storeBook.getCategoryname();
		star = storeBook.getStar();
		totalviews = storeBook.getTotalviews();
		wordtotal = storeBook.getWordcount();
		lastupdate = storeBook.getLastupdate();
		servertag = storeBook.getServertag();

		bookmd = storeBook.getMd();
		namemd5 = storeBook.getNamemd5();
		authormd5 = storeBook.getAuthormd5();

		lastpositionChapterId = null;
		lastpositionByteIndex = 0;
		lastpositionCharIndex = 0;
		isnative = 0;
	}

    public static ShelfBook fromNativeBook(String nativeBookFileAbsolutePath) {
		// A null or empty path returns null instead of a book, so callers must handle a null
		// result.
		if (TextUtils.isEmpty(nativeBookFileAbsolutePath))
			return null;
		// Id and title are both computed by NativeBook from the path; no store metadata is set, so
		// fields like author and servertag stay null.
		String bookId = NativeBook.createKey(nativeBookFileAbsolutePath);
		String bookTitle = NativeBook.createTitle(nativeBookFileAbsolutePath);

		ShelfBook shelfBook = new ShelfBook();
		shelfBook.setBookid(bookId);
		shelfBook.setTitle(bookTitle);
		shelfBook.setPath(nativeBookFileAbsolutePath);
		shelfBook.setLastpositionByteIndex(0);
		shelfBook.setLastpositionCharIndex(0);
		shelfBook.setIsnative(1);

		return shelfBook;
	}

	public static ShelfBook fromStoreBook(StoreBook storeBook) {
		return new ShelfBook(storeBook);
	}

	public static final Parcelable.Creator<ShelfBook> CREATOR = new Parcelable.Creator<ShelfBook>() {
		// 实现从source中创建出类的实例的功能
		public ShelfBook createFromParcel(Parcel src) {
			return new ShelfBook(src);
		}

		public ShelfBook[] newArray(int size) {
			return new ShelfBook[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Write order must mirror the Parcel constructor; fields not listed here are lost in
		// transit.
		dest.writeString(this.bookid);
		dest.writeString(this.title);
		dest.writeString(this.author);
		dest.writeString(this.description);
		dest.writeString(this.image);
		dest.writeString(this.finishflag);
		dest.writeString(this.categoryname);
		dest.writeString(this.star);
		dest.writeString(this.totalviews);
		dest.writeString(this.wordtotal);
		dest.writeString(this.lastupdate);
		dest.writeString(this.path);
		dest.writeString(this.servertag);
		dest.writeString(this.hasnew);
		dest.writeString(this.lastpositionChapterId);
		dest.writeString(this.lastpositionChapterTitle);
		dest.writeInt(this.lastpositionByteIndex);
		dest.writeInt(this.lastpositionCharIndex);
		dest.writeInt(this.isnative);
		dest.writeInt(this.needUpdate);

		dest.writeString(this.bookmd);
		dest.writeString(this.booknewmd);
		dest.writeString(this.namemd5);
		dest.writeString(this.authormd5);
	}

	public String getAuthor() {
		return author;
	}

	public String getBookid() {
		return bookid;
	}

	public String getCatalogcontent() {
		return catalogcontent;
	}

	public String getCategoryname() {
		return categoryname;
	}

	public String getChapterCountRemain() {
		return chapterCountRemain;
	}

	public String getDescription() {
		return description;
	}

	public String getFinishflag() {
		return finishflag;
	}

	public boolean getHasnew() {
		// Only the exact string "1" is true; null, "0" or any other text is false.
		if ("1".equals(hasnew))
			return true;
		return false;
	}

	public String getImage() {
		return image;
	}

	public boolean getIsnative() {
		return isnative != 0;
	}

	public long getLastmodify() {
		return lastmodify;
	}

	public int getLastpositionByteIndex() {
		return lastpositionByteIndex;
	}

	public String getLastpositionChapterId() {
		return lastpositionChapterId;
	}

	public String getLastpositionChapterTitle() {
		return lastpositionChapterTitle;
	}

	public int getLastpositionCharIndex() {
		return lastpositionCharIndex;
	}

	public String getLastupdate() {
		return lastupdate;
	}

	public String getLastChapterTitle() {
		return lastChapterTitle;
	}

	public String getManualclassify() {
		return manualclassify;
	}

	public int getNeedUpdate() {
		return needUpdate;
	}

	public String getBookmdUsed() {
		// Falls back to bookmd when booknewmd is null or empty: bookmd "a" with booknewmd "" gives
		// "a", while booknewmd "b" gives "b".
		String bookmdUsed = bookmd;
		if (!TextUtils.isEmpty(booknewmd))
			bookmdUsed = booknewmd;
		return bookmdUsed;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Unlike Bookmark's getter, this returns the tag as stored, with no default, so it may be
	 * null.
	 */
	public String getServertag() {

		return servertag;
	}

	public String getStar() {
		return star;
	}

	public String getTitle() {
		return title;
	}

	public String getTotalviews() {
		return totalviews;
	}

	public String getWordtotal() {
		return wordtotal;
	}

	public boolean isForeignServer() {
		// Foreign means a non-empty tag other than the default literal; null, empty and the
		// default tag all count as not foreign.
		return !"kuaiting".equals(getServertag()) && !TextUtils.isEmpty(getServertag());
	}

	public boolean isSameServerTag(ShelfBook shelfBook) {
		// True when neither book is foreign (for example, one null tag and one default tag) or
		// when the tags are equal non-null strings; a null argument throws NullPointerException.
		return (!isForeignServer() && !shelfBook.isForeignServer()) || (getServertag() != null && getServertag().equals(shelfBook.getServertag()));
	}

	public boolean isBiQuGeBook() {
		// An exact, case-sensitive match on one fixed tag literal; the next method does the same
		// for another literal.
		return "biquge".equals(getServertag());
	}

	public boolean isSouGouBook() {
		return "sougou".equals(getServertag());
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public void setCatalogcontent(String catalogcontent) {
		this.catalogcontent = catalogcontent;
	}

	public void setCategoryname(String categoryname) {
		this.categoryname = categoryname;
	}

	public void setChapterCountRemain(String chapterCountRemain) {
		this.chapterCountRemain = chapterCountRemain;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFinishflag(String finishflag) {
		this.finishflag = finishflag;
	}

	public void setHasnew(boolean hasNew) {
		// Stores the text form "1" or "0" that getHasnew reads back.
		hasnew = hasNew ? "1" : "0";
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setIsnative(int isnative) {
		this.isnative = isnative;
	}

	public void setLastChapterTitle(String lastChapterTitle) {
		this.lastChapterTitle = lastChapterTitle;
	}

	public void setLastmodify(long lastmodify) {
		this.lastmodify = lastmodify;
	}

	public void setLastpositionByteIndex(int lastpositionByteIndex) {
		this.lastpositionByteIndex = lastpositionByteIndex;
	}

	public void setLastpositionChapterId(String lastpositionChapterId) {
		this.lastpositionChapterId = lastpositionChapterId;
	}

	public void setLastpositionChapterTitle(String lastpositionChapterTitle) {
		this.lastpositionChapterTitle = lastpositionChapterTitle;
	}

	public void setLastpositionCharIndex(int lastpositionCharIndex) {
		this.lastpositionCharIndex = lastpositionCharIndex;
	}

	public void setLastupdate(String lastupdate) {
		this.lastupdate = lastupdate;
	}

	public void setManualclassify(String manualclassify) {
		this.manualclassify = manualclassify;
	}

	public void setNeedUpdate(int needUpdate) {
		this.needUpdate = needUpdate;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setServertag(String servertag) {
		this.servertag = servertag;
	}

	public void setStar(String star) {
		this.star = star;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTotalviews(String totalviews) {
		this.totalviews = totalviews;
	}

	public void setWordtotal(String wordtotal) {
		this.wordtotal = wordtotal;
	}

	public String getBookmd() {
		return bookmd;
	}

	public String getBooknewmd() {
		return booknewmd;
	}

	public String getNamemd5() {
		return namemd5;
	}

	public String getAuthormd5() {
		return authormd5;
	}

	public void setBookmd(String bookmd) {
		this.bookmd = bookmd;
	}

	public void setBooknewmd(String booknewmd) {
		this.booknewmd = booknewmd;
	}

	public void setNamemd5(String namemd5) {
		this.namemd5 = namemd5;
	}

	public void setAuthormd5(String authormd5) {
		this.authormd5 = authormd5;
	}

	/**
	 * Reverse of the StoreBook constructor, except that the digest passed on is getBookmdUsed, so
	 * a non-empty booknewmd replaces bookmd; position, path and update fields are not carried
	 * over.
	 */
	public StoreBook toStoreBook() {
		StoreBook storeBook = new StoreBook();
		storeBook.setBookid(bookid);
		storeBook.setTitle(title);
		storeBook.setAuthor(author);
		storeBook.setDescription(description);
		storeBook.setImage(image);
		storeBook.setFinishflag(finishflag);
		storeBook.setCategoryname(categoryname);
		storeBook.setStar(star);
		storeBook.setTotalviews(totalviews);
		storeBook.setWordcount(wordtotal);
		storeBook.setLastupdate(lastupdate);
		storeBook.setServertag(servertag);
		storeBook.setMd(getBookmdUsed());
		storeBook.setNamemd5(namemd5);
		storeBook.setAuthormd5(authormd5);

		return storeBook;
	}

}
