package com.drabelix.reader.internal.entity;

/**
 * A row of a settings list: an id the screen switches on and the text shown on the left.
 */
public class SegmentItem {
	private int id;
	private String leftText;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLeftText() {
		return leftText;
	}

	public void setLeftText(String leftText) {
		this.leftText = leftText;
	}
}
