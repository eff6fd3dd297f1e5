/*
 * Holds one book entry parsed from JSON, where the same book can come under two sets of field
 * names. bookid and bookname are paired with id and book, and the getters pick whichever is
 * present, so callers see one id and one name whatever shape the response took. Other fields,
 * including the two MD5 strings, pass through unchanged.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

public class SouGouBook {

	@Expose
	private String author;
	@Expose
	private String authorid;
	@Expose
	private String bookid;
	@Expose
	private String bookname;
	@Expose
	private String date;
	@Expose
	private String desc;
	@Expose
	private String picurl;
	@Expose
	private String status;
	@Expose
	private String type;
	@Expose
	private String id;
	@Expose
	private String book;
	@Expose
	private String chapter;
	@Expose
	private String site;
	@Expose
	private String loc;
	@Expose
	private String md;
	@Expose
	private String nameMD5;
	@Expose
	private String authorMD5;

	public String getAuthor() {
		return author;
	}

	public String getAuthorMD5() {
		return authorMD5;
	}

	public String getAuthorid() {
		return authorid;
	}

	/**
	 * Prefers bookid, then id; for example JSON with only id of 42 returns 42, and with neither
	 * field null is returned.
	 */
	public String getBookid() {
		if (bookid != null) {
			return bookid;
		} else if (id != null) {
			return id;
		} else {
			return bookid;
		}
	}

	/**
	 * Prefers bookname, then book, and returns null when both are absent.
	 */
	public String getBookname() {
		if (bookname != null) {
			return bookname;
		} else if (book != null) {
			return book;
		} else {
			return bookname;
		}
	}

	public String getChapter() {
		return chapter;
	}

	/**
	 * Null becomes an empty string so callers can display or compare it without a check.
	 */
	public String getDate() {
		return (date != null) ? date : "";
	}

	public String getDesc() {
		return desc;
	}

	public String getLoc() {
		return loc;
	}

	public String getMd() {
		return md;
	}

	public String getNameMD5() {
		return nameMD5;
	}

	public String getPicurl() {
		return picurl;
	}

	public String getSite() {
		return site;
	}

	public String getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setAuthorMD5(String authorMD5) {
		this.authorMD5 = authorMD5;
	}

	public void setAuthorid(String authorid) {
		this.authorid = authorid;
	}

	/**
	 * Sets only bookid; id is never changed by a setter, so a non-null value set here wins in
	 * getBookid.
	 */
	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public void setChapter(String chapter) {
		this.chapter = chapter;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setLoc(String loc) {
		this.loc = loc;
	}

	public void setMd(String md) {
		this.md = md;
	}

	public void setNameMD5(String nameMD5) {
		this.nameMD5 = nameMD5;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(String type) {
		this.type = type;
	}
}
