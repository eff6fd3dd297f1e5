package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * A book of a user's book list. Requests that add or delete books send the book under "id"; the
 * list the server returns names it "bookid".
 */
public class UserBookListItem {
	@Expose
	private String id;
	@Expose
	private String bookid;
	@Expose
	private String title;
	@Expose
	private String author;
	@Expose
	private String image;
	@Expose
	private String type;

	public String getBookid() {
		return bookid;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getImage() {
		return image;
	}

	public String getType() {
		return type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setType(String type) {
		this.type = type;
	}
}
