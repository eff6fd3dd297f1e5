/*
 * Holds one category entry with its id, name and a firstnovel string, as fields that a Gson parser
 * limited to @Expose fields can fill.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

public class BaiDuBookCateItem{

	@Expose
	private String cateid;
	@Expose
	private String catename;
	@Expose
	private String firstnovel;
	
	public String getCateid() {
		return cateid;
	}
	public String getCatename() {
		return catename;
	}
	public String getFirstnovel() {
		return firstnovel;
	}
	/**
	 * Each setter returns this, so calls can be chained.
	 */
	public BaiDuBookCateItem setCateid(String cateid) {
		this.cateid = cateid;
		return this;
	}
	public BaiDuBookCateItem setCatename(String catename) {
		this.catename = catename;
		return this;
	}
	public BaiDuBookCateItem setFirstnovel(String firstnovel) {
		this.firstnovel = firstnovel;
		return this;
	}

}
