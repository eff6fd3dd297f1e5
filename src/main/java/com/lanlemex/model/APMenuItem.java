package com.lanlemex.model;

/**
 * One action bar menu entry. showAtMore puts it in the "more" popup instead of on the bar.
 */
public class APMenuItem {
	public int id;
	/**
	 * -1 for no icon.
	 */
	public int iconResId;
	public String name;
	public boolean showAtMore;
	public boolean asIcon;

	public APMenuItem(int id, int iconResId, String name) {
		this.id = id;
		this.iconResId = iconResId;
		this.name = name;
	}

	public APMenuItem showAsIcon() {
		asIcon = true;
		return this;
	}

	public APMenuItem showAsText() {
		asIcon = false;
		return this;
	}
}
