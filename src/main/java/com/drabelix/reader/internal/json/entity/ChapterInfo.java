/*
 * Holds one chapter's data as parsed from JSON and lets it pass between Android components as a
 * Parcelable. Gson can fill all eleven @Expose fields, but the parcel carries only chapterid,
 * chaptertitle and url, so the text, neighbours, name and other fields come back null after a
 * round trip.
 */
package com.drabelix.reader.internal.json.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class ChapterInfo implements Parcelable {

	@Expose
	private String cmd;
	@Expose
	private String pre;
	@Expose
	private String next;
	@Expose
	private String name;
	@Expose
	private String lastupdate;
	@Expose
	private String text;
	@Expose
	private String finishflag;
	@Expose
	private String wordcount;
	@Expose
	private String chapterid;
	@Expose
	private String chaptertitle;
	@Expose
	private String url;

	/**
	 * Empty constructor, needed in code because the Parcel constructor is also declared.
	 */
	public ChapterInfo() {
	}

	/**
	 * Rebuilds instances through the Parcel constructor; Android looks up this field by name when
	 * unparcelling.
	 */
	public static final Creator<ChapterInfo> CREATOR = new Creator<ChapterInfo>() {
		@Override
		public ChapterInfo createFromParcel(Parcel source) {
			return new ChapterInfo(source);
		}

		@Override
		public ChapterInfo[] newArray(int size) {
			return new ChapterInfo[size];
		}
	};

	/**
	 * Reads the three strings in the same order writeToParcel writes them; changing either order
	 * alone would put the title into chapterid and so on.
	 */
	public ChapterInfo(Parcel p) {
		chapterid = p.readString();
		chaptertitle = p.readString();
		url = p.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getChapterid() {
		return chapterid;
	}

	public String getChaptertitle() {
		return chaptertitle;
	}

	public String getCmd() {
		return cmd;
	}

	public String getFinishflag() {
		return finishflag;
	}

	public String getLastupdate() {
		return lastupdate;
	}

	public String getName() {
		return name;
	}

	public String getNext() {
		return next;
	}

	public String getPre() {
		return pre;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

	public String getWordcount() {
		return wordcount;
	}

	public void setChapterid(String chapterid) {
		this.chapterid = chapterid;
	}

	public void setChaptertitle(String chaptertitle) {
		this.chaptertitle = chaptertitle;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public void setFinishflag(String finishflag) {
		this.finishflag = finishflag;
	}

	public void setLastupdate(String lastupdate) {
		this.lastupdate = lastupdate;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public void setPre(String pre) {
		this.pre = pre;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setWordcount(String wordcount) {
		this.wordcount = wordcount;
	}

	/**
	 * Writes chapterid, chaptertitle, url in that order; for example a chapter with text and next
	 * set arrives with only those three values filled.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(chapterid);
		dest.writeString(chaptertitle);
		dest.writeString(url);
	}
}
