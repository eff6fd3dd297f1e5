/*
 * Plain data holder pairing a book id with a boolean on-top flag, which stays false until setOnTop
 * is called.
 */
package com.drabelix.reader.internal.entity;

public class BookShelfOrder {
    private String bookId;
    private boolean isOnTop;

    public BookShelfOrder() {
    }

    public String getBookId() {
        return bookId;
    }

    public boolean isOnTop() {
        return isOnTop;
    }

    public void setBookId(String bookid) {
        this.bookId = bookid;
    }

    public void setOnTop(boolean top) {
        isOnTop = top;
    }
}
