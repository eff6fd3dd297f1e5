package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The filter rows of a category listing, as read from the assets.
 */
public class FilterData {
	@Expose
	private List<FilterItem> items;

	public List<FilterItem> getItems() {
		return items;
	}
}
