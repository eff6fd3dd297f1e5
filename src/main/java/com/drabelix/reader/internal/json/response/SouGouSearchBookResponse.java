/*
 * Receives a search result from JSON: a list of SouGouBook, a list of SouGouNewBook and a page
 * total, with no JsonResponse base.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.SouGouBook;
import com.drabelix.reader.internal.json.entity.SouGouNewBook;

import java.util.List;

public class SouGouSearchBookResponse {
	@Expose
	private List<SouGouBook> list;
	@Expose
	private List<SouGouNewBook> newlist;
	/**
	 * pageTotal and pagetotal are separate fields bound to keys that differ only by case. Gson
	 * fills whichever key the JSON carries and leaves the other null, so a caller reading the page
	 * count may need to check both getters.
	 */
	@Expose
	private String pageTotal;
	@Expose
	private String pagetotal;

	public List<SouGouBook> getList() {
		return list;
	}

	public List<SouGouNewBook> getNewlist() {
		return newlist;
	}

	public String getPageTotal() {
		return pageTotal;
	}

	public String getPagetotal() {
		return pagetotal;
	}

	public void setList(List<SouGouBook> list) {
		this.list = list;
	}

	public void setNewlist(List<SouGouNewBook> newlist) {
		this.newlist = newlist;
	}

	public void setPageTotal(String pageTotal) {
		this.pageTotal = pageTotal;
	}

	public void setPagetotal(String pagetotal) {
		this.pagetotal = pagetotal;
	}

}
