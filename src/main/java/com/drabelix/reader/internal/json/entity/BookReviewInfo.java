package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * One review of a book: its author, text and creation time (epoch seconds).
 */
public class BookReviewInfo {
	@Expose
	private Author author;
	@Expose
	private String text;
	@Expose
	private String createdtime;

	public Author getAuthor() {
		return author;
	}

	public String getText() {
		return text;
	}

	public String getCreatedtime() {
		return createdtime;
	}

	public static class Author {
		@Expose
		private String nickname;
		@Expose
		private String image;

		public String getNickname() {
			return nickname;
		}

		public String getImage() {
			return image;
		}
	}
}
