package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.BaiDuBookChapterInfo;

import java.util.List;

/**
 * The catalog of a book from the baidu source. Like the other foreign replies it does not extend
 * JsonResponse.
 */
public class BaiDuBookCatalogResponse {
	@Expose
	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		@Expose
		private List<BaiDuBookChapterInfo> group;
		@Expose
		private String keyWords;
		@Expose
		private String total_wordsum;

		public List<BaiDuBookChapterInfo> getGroup() {
			return group;
		}

		public String getKeyWords() {
			return keyWords;
		}

		public String getTotal_wordsum() {
			return total_wordsum;
		}
	}
}
