/*
 * Asks for one page of a book's reviews as action "bookreviewlist". page is a string, the same
 * type BookReviewListResponse.getNextpage returns.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class BookReviewListRequest extends SimpleRequest {

    @Expose
    private String bookid;
    @Expose
    private String page;

    public BookReviewListRequest(Context context) {
        super(context);
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public void setPage(String page) {
        this.page = page;
    }
}
