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
		for (SouGouBook sb : list) {
			StoreBook book = new StoreBook();
			book.setBookid(sb.getBookid());
			book.setTitle(sb.getBookname());
			book.setAuthor(sb.getAuthor());
			book.setImage(sb.getPicurl());
			book.setDescription(sb.getDesc());
			book.setCategoryname(sb.getType());
			book.setFinishflag(sb.getStatus());
			book.setStatus(sb.getStatus());
			book.setLastupdate(sb.getDate());
			book.setMd(sb.getMd());
			book.setNamemd5(sb.getNameMD5());
			book.setAuthormd5(sb.getAuthorMD5());
			book.setServertag("sougou");
			books.add(book);
		}
		return books;
	}
}
