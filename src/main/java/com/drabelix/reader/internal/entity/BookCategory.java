/*
 * Plain data holder for a book category: id, display name and count.
 */
package com.drabelix.reader.internal.entity;

public class BookCategory {
    private int cateId;
    private int count;
    private String name;

    public BookCategory() {
    }

    public int getCateId() {
        return cateId;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    /**
     * True only for the three fixed negative ids; any other id, including the 0 a new instance
     * starts with, is not built in.
     */
    public boolean isBuildIn() {
        return -10001 == cateId || -10002 == cateId || -10003 == cateId;
    }

    public void setCateId(int cateId) {
        this.cateId = cateId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }
}
