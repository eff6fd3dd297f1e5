/*
 * Gson data holder for a book record: author, cover, id, name, introduction, an int isend and a
 * timespan string. Every field is @Expose, so each one is read and written when Gson is built with
 * excludeFieldsWithoutExposeAnnotation. The getters and setters only store and return values.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

public class ZWZXBook {

    @Expose
    private String authorname;
    @Expose
    private String bookcover;
    @Expose
    private String bookid;
    @Expose
    private String bookname;
    @Expose
    private String introduction;
    /**
     * Being a primitive, isend stays 0 when the JSON omits it, while the String fields stay null.
     */
    @Expose
    private int isend;
    @Expose
    private String timespan;

    public String getAuthorname() {
        return authorname;
    }

    public String getBookcover() {
        return bookcover;
    }

    public String getBookid() {
        return bookid;
    }

    public String getBookname() {
        return bookname;
    }

    public String getIntroduction() {
        return introduction;
    }

    public int getIsend() {
        return isend;
    }

    public String getTimespan() {
        return timespan;
    }

    public void setAuthorname(String authorname) {
        this.authorname = authorname;
    }

    public void setBookcover(String bookcover) {
        this.bookcover = bookcover;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public void setBookname(String bookname) {
        this.bookname = bookname;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setIsend(int isend) {
        this.isend = isend;
    }

    public void setTimespan(String timespan) {
        this.timespan = timespan;
    }
}
