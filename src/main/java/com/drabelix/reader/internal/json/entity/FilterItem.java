/*
 * Describes one filter group with a key, a display name and its FilterParam values, all parsed
 * from JSON.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

public class FilterItem {

	@Expose
	private String key;
	@Expose
	private String name;
	@Expose
	private List<FilterParam> values;

	private String id;

	private String subid;

	public String getId() {
		return (id != null) ? id : "";
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getSubid() {
		return (subid != null) ? subid : "";
	}

	public List<FilterParam> getValues() {
		return values;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSubid(String subid) {
		this.subid = subid;
	}

	public void setValues(List<FilterParam> values) {
		this.values = values;
	}
}
