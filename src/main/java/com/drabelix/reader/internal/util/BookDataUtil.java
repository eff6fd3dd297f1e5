package com.drabelix.reader.internal.util;

import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.json.entity.BaiDuBookChapterInfo;
import com.drabelix.reader.internal.json.entity.ChapterInfo;
import com.drabelix.reader.internal.json.response.BaiDuBookCatalogResponse;
import com.drabelix.reader.internal.json.response.SouGouBookDirResponse;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalogs of books from the outside sources: fetching them (each call blocks; run it off the
 * main thread, null on failure) and turning their chapters into catalog items.
 */
public class BookDataUtil {
	/** The sougou directory (book and chapters) of a book, by its md, else its id. */
	public static SouGouBookDirResponse getSouGouDir(String bookid, String md) {
		return BookSearchUtil.fetch("http://book.sogou.example/dir?bookid=" + BookSearchUtil.encode(bookid)
				+ "&md=" + BookSearchUtil.encode(md), TypeToken.get(SouGouBookDirResponse.class));
	}

	/** The baidu catalog of a book. */
	public static BaiDuBookCatalogResponse getBaiduCatalog(String bookid) {
		return BookSearchUtil.fetch("http://dushu.baidu.example/catalog?bookid=" + BookSearchUtil.encode(bookid),
				TypeToken.get(BaiDuBookCatalogResponse.class));
	}

	/**
	 * The catalog of a book of another source (biquge, luoqiu, …), served by www.&lt;tag&gt;.example
	 * as the "list" of its reply.
	 */
	public static List<BookCatalogItem> getSourceCatalog(String servertag, String bookid) {
		return BookSearchUtil.fetchList("http://www." + servertag + ".example/catalog?bookid="
				+ BookSearchUtil.encode(bookid), new TypeToken<List<BookCatalogItem>>() {
				});
	}

	/** Chapter id = cid, title = text, url = href. */
	public static List<BookCatalogItem> fromBaiduChapters(List<BaiDuBookChapterInfo> chapters) {
		List<BookCatalogItem> items = new ArrayList<BookCatalogItem>();
		for (BaiDuBookChapterInfo chapter : chapters) {
			items.add(createItem(chapter.getCid(), chapter.getText(), chapter.getHref()));
		}
		return items;
	}

	/** Chapter id = cmd, title = name, url = url. */
	public static List<BookCatalogItem> fromSouGouChapters(List<ChapterInfo> chapters) {
		List<BookCatalogItem> items = new ArrayList<BookCatalogItem>();
		for (ChapterInfo chapter : chapters) {
			items.add(createItem(chapter.getCmd(), chapter.getName(), chapter.getUrl()));
		}
		return items;
	}

	private static BookCatalogItem createItem(String id, String title, String url) {
		BookCatalogItem item = new BookCatalogItem();
		item.setChapterId(id);
		item.setChapterTitle(title);
		item.setUrl(url);
		return item;
	}
}
