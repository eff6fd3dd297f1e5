package com.drabelix.reader.internal.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.ZWZXBook;
import com.drabelix.reader.internal.json.response.SouGouSearchBookResponse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Book search on the outside sources: the sougou search, the zwzx site and the other sources
 * (biquge, luoqiu), whose books open with their own server tag. Each call blocks; run it off the
 * main thread. A source that fails adds nothing.
 */
public class BookSearchUtil {
	/** The other sources: server tag, then the search address that the keyword is appended to. */
	private static final String[][] SOURCES = {
			{"biquge", "http://www.biquge.example/search?keyword="},
			{"luoqiu", "http://www.luoqiu.example/search?keyword="}};

	private static Context appContext;

	private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/** The books of the other sources for the keyword; empty when offline. */
	public static List<StoreBook> search(String keyword) {
		List<StoreBook> books = new ArrayList<StoreBook>();
		if (appContext != null && !APUtil.isNetConnected(appContext)) {
			return books;
		}
		for (String[] source : SOURCES) {
			List<StoreBook> found = fetchList(source[1] + encode(keyword), new TypeToken<List<StoreBook>>() {
			});
			if (found != null) {
				for (StoreBook book : found) {
					book.setServertag(source[0]);
					books.add(book);
				}
			}
		}
		return books;
	}

	/** One page (from 1) of the sougou search for a title or an author; null on failure. */
	public static SouGouSearchBookResponse searchSouGou(String keyword, int page) {
		return fetch("http://book.sogou.example/search?keyword=" + encode(keyword) + "&page=" + page,
				TypeToken.get(SouGouSearchBookResponse.class));
	}

	/** The zwzx books for the keyword; null on failure. */
	public static List<ZWZXBook> searchZwzx(String keyword) {
		return fetchList("http://zwzx.example/search?keyword=" + encode(keyword), new TypeToken<List<ZWZXBook>>() {
		});
	}

	public static <T> T fetch(String url, TypeToken<T> type) {
		String json = HttpHunter.get(url);
		if (json == null) {
			return null;
		}
		try {
			return GSON.fromJson(json, type.getType());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The "list" of a JSON object reply; null on failure. */
	static <T> List<T> fetchList(String url, TypeToken<List<T>> type) {
		JsonObject reply = fetch(url, TypeToken.get(JsonObject.class));
		if (reply == null || !reply.has("list")) {
			return null;
		}
		try {
			return GSON.fromJson(reply.get("list"), type.getType());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The text URL-encoded as UTF-8, "" for null. */
	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}
}
