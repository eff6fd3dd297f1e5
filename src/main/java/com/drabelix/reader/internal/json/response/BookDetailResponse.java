/*
 * Parsed detail of a book: Gson takes each @Expose field from the JSON key of the same name, and
 * ret, msg and token come from JsonResponse. Counts, star, word total and finishflag all arrive as
 * strings, so a caller parses them itself and has to allow for null when a key is missing.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.List;

/**
 * The detail of a book from the app's own server; lastupdateinfo.updatetime is in epoch seconds.
 */
public class BookDetailResponse extends JsonResponse {
	@Expose
	private String image;
	@Expose
	private String author;
	@Expose
	private String star;
	@Expose
	private String praisescount;
	@Expose
	private String eggscount;
	@Expose
	private String morecount;
	@Expose
	private String totalviews;
	@Expose
	private String categoryname;
	@Expose
	private String wordtotal;
	@Expose
	private String finishflag;
	@Expose
	private String description;
	@Expose
	private LastUpdateInfo lastupdateinfo;
	/**
	 * The related books use StoreBook, the same type held by the search and server list answers.
	 */
	@Expose
	private List<StoreBook> relatedbookinfo;

	public String getImage() {
		return image;
	}

	public String getAuthor() {
		return author;
	}

	public String getStar() {
		return star;
	}

	public String getPraisescount() {
		return praisescount;
	}

	public String getEggscount() {
		return eggscount;
	}

	public String getMorecount() {
		return morecount;
	}

	public String getTotalviews() {
		return totalviews;
	}

	public String getCategoryname() {
		return categoryname;
	}

	public String getWordtotal() {
		return wordtotal;
	}

	public String getFinishflag() {
		return finishflag;
	}

	public String getDescription() {
		return description;
	}

	public LastUpdateInfo getLastupdateinfo() {
		return lastupdateinfo;
	}

	public List<StoreBook> getRelatedbookinfo() {
		return relatedbookinfo;
	}

	/**
	 * Object nested under the key lastupdateinfo. Its three fields are strings, the time included,
	 * which the caller converts.
	 */
	public static class LastUpdateInfo {
		@Expose
		private String updatetime;
		@Expose
		private String chapterid;
		@Expose
		private String chaptertitle;

		public String getUpdatetime() {
			return updatetime;
		}

		public String getChapterid() {
			return chapterid;
		}

		public String getChaptertitle() {
			return chaptertitle;
		}
	}
}
