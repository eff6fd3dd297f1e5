package com.drabelix.reader.internal.reader.impl;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlemex.http.HttpHunter;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.SouGouBookContent;
import com.drabelix.reader.internal.json.response.BaiDuBookCatalogResponse;
import com.drabelix.reader.internal.json.response.SouGouBookDirResponse;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.OfflineBook;
import com.drabelix.reader.internal.util.BookDataUtil;

import java.util.List;

/**
 * The chapters of a book of a foreign source (sougou, baidu, biquge, ...): the catalog from the
 * source's site, each chapter's text from the page at the chapter's url.
 */
public class ForeignBookProvider extends OnlineBookProvider {
	private final ShelfBook shelfBook;

	public ForeignBookProvider(Context context, OfflineBook book, ShelfBook shelfBook, ReaderView readerView) {
		super(context, book, readerView);
		this.shelfBook = shelfBook;
	}

	@Override
	protected List<BookCatalogItem> fetchCatalog() {
		return fetchCatalog(shelfBook.getServertag(), shelfBook.getBookid(), shelfBook.getBookmdUsed());
	}

	/** The catalog of a book of the foreign source servertag, or null. Blocks. */
	public static List<BookCatalogItem> fetchCatalog(String servertag, String bookid, String md) {
		if ("sougou".equals(servertag)) {
			SouGouBookDirResponse response = BookDataUtil.getSouGouDir(bookid, md);
			return response == null || response.getChapter() == null ? null
					: BookDataUtil.fromSouGouChapters(response.getChapter());
		} else if ("baidu".equals(servertag)) {
			BaiDuBookCatalogResponse response = BookDataUtil.getBaiduCatalog(bookid);
			return response == null || response.getData() == null || response.getData().getGroup() == null ? null
					: BookDataUtil.fromBaiduChapters(response.getData().getGroup());
		}
		return BookDataUtil.getSourceCatalog(servertag, bookid);
	}

	/** The chapter page is JSON: a SouGouBookContent for sougou, else the text is its (data's) "content". */
	@Override
	protected String fetchChapterText(BookCatalogItem item) {
		String page = item.getUrl() == null ? null : HttpHunter.get(item.getUrl());
		if (page == null) return null;
		try {
			if (shelfBook.isSouGouBook()) {
				return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
						.fromJson(page, SouGouBookContent.class).getBlock();
			}
			JsonObject json = new JsonParser().parse(page).getAsJsonObject();
			if (json.has("data")) json = json.getAsJsonObject("data");
			return json.has("content") ? json.get("content").getAsString() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
