/*
 * Describes one chapter entry of a book catalog: id, title, word count and url from JSON, plus
 * position and length ints, and lets it travel between Android components as a Parcelable. Gson
 * reads three of the strings from the keys named in @SerializedName, so the JSON key
 * "chaptertitile" fills chapterTitle. writeToParcel and the Parcel constructor must handle the six
 * fields in the same order, strings first and then the two ints, because a Parcel is read back in
 * sequence.
 */
package com.drabelix.reader.internal.reader.book;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BookCatalogItem implements Parcelable {
	@Expose
	@SerializedName("chapterid")
	private String 	chapterId;
	/**
	 * The JSON key is spelled "chaptertitile"; changing this annotation value would stop Gson from
	 * filling the field.
	 */
	@Expose
	@SerializedName("chaptertitile")
	private String	chapterTitle;
	@Expose
	@SerializedName("wordcount")
	private String	wordCount;
	@Expose
	private String url;
	@Expose
	private int 	position;
	@Expose
	private int		length;
	/**
	 * No-argument constructor for entries built by hand or by Gson.
	 */
	public BookCatalogItem() {
	}
	public BookCatalogItem(Parcel parcel) {
		chapterId 	= parcel.readString();
		chapterTitle	= parcel.readString();
		wordCount	= parcel.readString();
		url			= parcel.readString();
		position	= parcel.readInt();
		length		= parcel.readInt();
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public String getChapterId() {
		return chapterId;
	}
	public String getChapterTitle() {
		return chapterTitle;
	}
	public int getLength() {
		return length;
	}
	public int getPosition() {
		return position;
	}
	public String getUrl() {
		return url;
	}
	public String getWordCount() {
		return wordCount;
	}
	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}
	public void setChapterTitle(String chapterTitle) {
		this.chapterTitle = chapterTitle;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setWordCount(String wordCount) {
		this.wordCount = wordCount;
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(chapterId);
		parcel.writeString(chapterTitle);
		parcel.writeString(wordCount);
		parcel.writeString(url);
		parcel.writeInt(position);
		parcel.writeInt(length);
	}
	public static final Parcelable.Creator<BookCatalogItem> CREATOR = new Parcelable.Creator<BookCatalogItem>(){
		@Override
		public BookCatalogItem createFromParcel(Parcel parcel) {
			return new BookCatalogItem(parcel);
		}
		@Override
		public BookCatalogItem[] newArray(int newSize) {
			return new BookCatalogItem[newSize];
		}
	};
}
