/*
 * Holds one book from a store listing, parsed from JSON and passed between Android components as a
 * Parcelable. The server tag decides which source the book belongs to through the isBiQuGeBook,
 * isSouGouBook and isForeignServer checks. Several getters turn null into an empty string so
 * display code needs no null checks. The Parcel constructor and writeToParcel must keep the same
 * field order, and wordtotal and lastmodify are not carried in the parcel.
 */
package com.drabelix.reader.internal.json.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;

public class StoreBook implements Parcelable {

	@Expose
	private String bookid;
	@Expose
	private String title;
	@Expose
	private String author;
	@Expose
	private String description;
	@Expose
	private String image;
	@Expose
	private String finishflag;
	@Expose
	private String categoryname;
	@Expose
	private String star;
	@Expose
	private String totalviews;
	@Expose
	private String wordcount;
	@Expose
	private String lastupdate;
	@Expose
	private String md;
	@Expose
	private String servertag;
	@Expose
	private String status;
	@Expose
	private ChapterInfo lastChapter;
	/**
	 * wordtotal is parsed but left out of the parcel, so it is null after a round trip.
	 */
	@Expose
	private String wordtotal;

	@Expose
	private String namemd5;
	@Expose
	private String authormd5;
	private int lastmodify;

	public StoreBook() {
	}

	public static final Creator<StoreBook> CREATOR = new Creator<StoreBook>() {
		@Override
		public StoreBook createFromParcel(Parcel source) {
			return new StoreBook(source);
		}

		@Override
		public StoreBook[] newArray(int size) {
			return new StoreBook[size];
		}
	};

	/**
	 * Reads seventeen values in the order writeToParcel writes them: fourteen strings, the last
	 * chapter, then the two MD5 strings. Inserting a field in one method but not the other shifts
	 * every later value.
	 */
	public StoreBook(Parcel p) {
		bookid = p.readString();
		title = p.readString();
		author = p.readString();
		description = p.readString();
		image = p.readString();
		finishflag = p.readString();
		categoryname = p.readString();
		star = p.readString();
		totalviews = p.readString();
		wordcount = p.readString();
		lastupdate = p.readString();
		md = p.readString();
		servertag = p.readString();
		status = p.readString();
		// Uses ChapterInfo's class loader so the nested Parcelable can be recreated, and gives
		// null if null was written.
		lastChapter = p.readParcelable(ChapterInfo.class.getClassLoader());
		namemd5 = p.readString();
		authormd5 = p.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Returns an empty string when author is null, as the title, description, category, finish
	 * flag and last update getters also do.
	 */
	public String getAuthor() {
		return (author != null) ? author : "";
	}

	public String getAuthormd5() {
		return authormd5;
	}

	public String getBookid() {
		return bookid;
	}

	public String getCategoryname() {
		return (categoryname != null) ? categoryname : "";
	}

	public String getDescription() {
		return (description != null) ? description : "";
	}

	public String getFinishflag() {
		return (finishflag != null) ? finishflag : "";
	}

	public String getImage() {
		return image;
	}

	public ChapterInfo getLastChapter() {
		return lastChapter;
	}

	public int getLastmodify() {
		return lastmodify;
	}

	public String getLastupdate() {
		return (lastupdate != null) ? lastupdate : "";
	}

	public String getMd() {
		return md;
	}

	public String getNamemd5() {
		return namemd5;
	}

	public String getServertag() {
		return servertag;
	}

	public String getStar() {
		return star;
	}

	public String getStatus() {
		return status;
	}

	public String getTitle() {
		return (title != null) ? title : "";
	}

	public String getTotalviews() {
		return totalviews;
	}

	public String getWordcount() {
		return wordcount;
	}

	public String getWordtotal() {
		return wordtotal;
	}

	/**
	 * Compares with the literal first, so a null tag simply gives false.
	 */
	public boolean isBiQuGeBook() {
		return "biquge".equals(getServertag());
	}

	/**
	 * True for any non-empty tag other than kuaiting: biquge or sougou gives true, while kuaiting,
	 * an empty string or null gives false.
	 */
	public boolean isForeignServer() {
		return !"kuaiting".equals(getServertag()) && !TextUtils.isEmpty(getServertag());
	}

	public boolean isSouGouBook() {
		return "sougou".equals(getServertag());
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setAuthormd5(String authormd5) {
		this.authormd5 = authormd5;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public void setCategoryname(String categoryname) {
		this.categoryname = categoryname;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFinishflag(String finishflag) {
		this.finishflag = finishflag;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setLastChapter(ChapterInfo lastChapter) {
		this.lastChapter = lastChapter;
	}

	public void setLastmodify(int lastmodify) {
		this.lastmodify = lastmodify;
	}

	public void setLastupdate(String lastupdate) {
		this.lastupdate = lastupdate;
	}

	public void setMd(String md) {
		this.md = md;
	}

	public void setNamemd5(String namemd5) {
		this.namemd5 = namemd5;
	}

	public void setServertag(String servertag) {
		this.servertag = servertag;
	}

	public void setStar(String star) {
		this.star = star;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTotalviews(String totalviews) {
		this.totalviews = totalviews;
	}

	public void setWordcount(String wordcount) {
		this.wordcount = wordcount;
	}

	public void setWordtotal(String wordtotal) {
		this.wordtotal = wordtotal;
	}

	/**
	 * Writes the fields in the fixed order read back by the Parcel constructor; lastChapter goes
	 * through its own writeToParcel, passing flags along.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(bookid);
		dest.writeString(title);
		dest.writeString(author);
		dest.writeString(description);
		dest.writeString(image);
		dest.writeString(finishflag);
		dest.writeString(categoryname);
		dest.writeString(star);
		dest.writeString(totalviews);
		dest.writeString(wordcount);
		dest.writeString(lastupdate);
		dest.writeString(md);
		dest.writeString(servertag);
		dest.writeString(status);
		dest.writeParcelable(lastChapter, flags);
		dest.writeString(namemd5);
		dest.writeString(authormd5);
	}

}
