/*
 * Plain data holder linking one book id to one category id; a book in several categories needs one
 * instance per pair.
 */
package com.drabelix.reader.internal.entity;

public class BookCategoryRelation {
    private String bookId;
    private int cateId;

    public BookCategoryRelation() {
    }

    public String getBookId() {
        return bookId;
    }

    public int getCateId() {
        return cateId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setCateId(int cateId) {
        this.cateId = cateId;
    }
}
