package com.drabelix.reader.internal.util;

import com.drabelix.reader.internal.json.entity.SouGouBook;
import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns sougou search results into store books, and holds the table of book types: the server tag
 * of each source and the type number the app's server uses for it in shelves and book lists.
 */
public class BookConverter {
	private static final Map<String, String> TYPES;

	static {
		Map<String, String> types = new HashMap<String, String>();
		types.put("sougou", "1");
		types.put("kuaiting", "2");
		types.put("biquge", "100");
		types.put("luoqiu", "103");
		TYPES = Collections.unmodifiableMap(types);
	}

	/** The type table: server tag to type number. */
	public static Map<String, String> getDefault() {
		return TYPES;
	}

	/** Store books (server tag "sougou") for the sougou books, in the same order. */
	public static List<StoreBook> fromSouGouBooks(List<SouGouBook> list) {
		List<StoreBook> books = new ArrayList<StoreBook>();
		if (list == null) {
			return books;
		}
		for (SouGouBook souGouBook : list) {
			StoreBook book = new StoreBook();
			book.setBookid(souGouBook.getBookid());
			book.setTitle(souGouBook.getBookname());
			book.setAuthor(souGouBook.getAuthor());
			book.setImage(souGouBook.getPicurl());
			book.setDescription(souGouBook.getDesc());
			book.setCategoryname(souGouBook.getType());
			book.setFinishflag(souGouBook.getStatus());
			book.setStatus(souGouBook.getStatus());
			book.setLastupdate(souGouBook.getDate());
			book.setMd(souGouBook.getMd());
			book.setNamemd5(souGouBook.getNameMD5());
			book.setAuthormd5(souGouBook.getAuthorMD5());
			book.setServertag("sougou");
			books.add(book);
		}
		return books;
	}
}
