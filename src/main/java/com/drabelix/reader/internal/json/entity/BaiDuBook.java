package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * A book of the baidu channels. It opens as a store book tagged "baidu".
 */
public class BaiDuBook {
	@Expose
	private String bookid;
	@Expose
	private String title;
	@Expose
	private String author;
	@Expose
	private String image;
	@Expose
	private String description;
	@Expose
	private String categoryname;
	@Expose
	private String status;

	public StoreBook toStoreBook() {
		StoreBook book = new StoreBook();
		book.setBookid(bookid);
		book.setTitle(title);
		book.setAuthor(author);
		book.setImage(image);
		book.setDescription(description);
		book.setCategoryname(categoryname);
		book.setStatus(status);
		book.setServertag("baidu");
		return book;
	}
}
