package com.lanlemex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of an action bar menu, in the order added.
 */
public class APMenu {
	private List<APMenuItem> menuItems = new ArrayList<APMenuItem>();

	public APMenuItem add(int id, int iconResId, String name) {
		APMenuItem item = new APMenuItem(id, iconResId, name);
		menuItems.add(item);
		return item;
	}

	public List<APMenuItem> getMenuItems() {
		return menuItems;
	}
}
