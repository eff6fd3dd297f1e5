package com.drabelix.reader.internal.entity;

/**
 * A list item with a selection flag, for lists that have an edit mode.
 */
public class StateItem {
	public Object item;
	public boolean isSelected;

	public StateItem(Object item) {
		this.item = item;
	}
}
