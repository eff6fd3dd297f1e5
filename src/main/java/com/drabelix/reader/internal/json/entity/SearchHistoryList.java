package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The search keywords kept in the preferences, newest first.
 */
public class SearchHistoryList {
	@Expose
	private List<String> list;

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
	}
}
