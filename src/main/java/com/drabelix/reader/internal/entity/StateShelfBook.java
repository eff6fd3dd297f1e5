/*
 * Mutable shelf-grid item that either wraps a ShelfBook with display state or, when type is
 * TYPE_ADD_BOOK, stands for the add-book slot.
 */
package com.drabelix.reader.internal.entity;

public class StateShelfBook {

	public static final int STATE_NORMAL = 1;
	public static final int STATE_LOADING = 2;
	public static final int STATE_WAITING_FOR_LOADING = 3;

	public static final int TYPE_BOOK = 1;
	public static final int TYPE_ADD_BOOK = 2;

	public ShelfBook shelfBook;
	public BookShelfOrder bookOrder;
	public int state; // 书架中书本状态
	public int type;
	public boolean isInEditMode;
	public boolean isSelected;
	public String newChapterCount; // 更新的新章节数目
	public int percent;

	public StateShelfBook() {
	}

	public StateShelfBook(ShelfBook shelfBook, int state) {
		this.shelfBook = shelfBook;
		this.state = state;
		this.type = TYPE_BOOK;
	}

	public static StateShelfBook fromShelfBook(ShelfBook shelfBook, int state) {
		return new StateShelfBook(shelfBook, state);
	}

	/**
	 * Leaves shelfBook and bookOrder null and state at 0, which matches no STATE_ constant, so
	 * code should check type before reading them.
	 */
	public static StateShelfBook fromAddBook() {
		StateShelfBook addBook = new StateShelfBook();
		addBook.type = TYPE_ADD_BOOK;
		return addBook;
	}

	public void reset() {
		// Resets state, clears edit mode and sets the new-chapter count to an empty string;
		// isSelected, percent and type are kept.
		state = STATE_NORMAL;
		isInEditMode = false;
		newChapterCount = "";
	}

	public void setInEditMode(boolean isInEditMode) {
		this.isInEditMode = isInEditMode;
	}

}
