/*
 * Describes one selectable filter value with an id, a key, a name and an isdef string. subs holds
 * child values of the same type, so a parsed filter forms a tree whose depth depends only on the
 * JSON, and subs is null where the JSON gives none.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

public class FilterParam {
	@Expose
	private String id;
	@Expose
	private String isdef;
	@Expose
	private String key;
	@Expose
	private String name;
	@Expose
	private List<FilterParam> subs;

	public String getId() {
		return id;
	}

	public String getIsdef() {
		return isdef;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public List<FilterParam> getSubs() {
		return subs;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIsdef(String isdef) {
		this.isdef = isdef;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSubs(List<FilterParam> subs) {
		this.subs = subs;
	}
}
