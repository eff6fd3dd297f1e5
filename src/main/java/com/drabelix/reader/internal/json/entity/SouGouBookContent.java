/*
 * Holds one piece of content with its block text and source url, both plain strings parsed from
 * JSON.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

public class SouGouBookContent {

	@Expose
	private String block;
	@Expose
	private String url;

	public String getBlock() {
		return block;
	}

	public String getUrl() {
		return url;
	}

	public void setBlock(String block) {
		this.block = block;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
