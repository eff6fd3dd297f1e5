/*
 * Holds one chapter link read from JSON: a cid, an href and its display text, all kept as plain
 * strings with ordinary getters and setters.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

public class BaiDuBookChapterInfo {

	@Expose
	private String cid;
	@Expose
	private String href;
	@Expose
	private String text;

	public String getCid() {
		return this.cid;
	}

	public String getHref() {
		return this.href;
	}

	public String getText() {
		return this.text;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public void setText(String text) {
		this.text = text;
	}
}
