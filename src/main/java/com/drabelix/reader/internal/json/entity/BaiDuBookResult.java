/*
 * Groups the lists parsed from one response: BaiDuBook entries under cate, rank and recommend, and
 * BaiDuBookCateItem entries under cates. A list that the JSON leaves out stays null after Gson
 * parsing, so callers must check each getter before iterating.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

public class BaiDuBookResult {
	@Expose
	private List<BaiDuBook> cate;
	@Expose
	private List<BaiDuBookCateItem> cates;
	@Expose
	private List<BaiDuBook> rank;
	@Expose
	private List<BaiDuBook> recommend;

	public List<BaiDuBook> getCate() {
		return cate;
	}

	public List<BaiDuBookCateItem> getCates() {
		return cates;
	}

	public List<BaiDuBook> getRank() {
		return rank;
	}

	public List<BaiDuBook> getRecommend() {
		return recommend;
	}

	public void setCate(List<BaiDuBook> cate) {
		this.cate = cate;
	}

	public void setCates(List<BaiDuBookCateItem> cates) {
		this.cates = cates;
	}

	public void setRank(List<BaiDuBook> rank) {
		this.rank = rank;
	}

	public void setRecommend(List<BaiDuBook> recommend) {
		this.recommend = recommend;
	}
}
