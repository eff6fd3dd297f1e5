package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * A book of the baidu channels. It opens as a store book tagged "baidu", keyed by its gid.
 */
public class BaiDuBook {
	@Expose
	private String gid;
	@Expose
	private String title;
	@Expose
	private String author;
	@Expose
	private String cover;
	@Expose
	private String summary;
	@Expose
	private String category;
	@Expose
	private String status;

	public StoreBook toStoreBook() {
		StoreBook book = new StoreBook();
		book.setBookid(gid);
		book.setTitle(title);
		book.setAuthor(author);
		book.setImage(cover);
		book.setDescription(summary);
		book.setCategoryname(category);
		book.setStatus(status);
		book.setServertag("baidu");
		return book;
	}
}
