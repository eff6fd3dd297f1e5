/*
 * Asks for a book's detail as action "bookdetail", the class name less "Request", sending only
 * bookid.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class BookDetailRequest extends SimpleRequest {

    @Expose
    private String bookid;

    public BookDetailRequest(Context context) {
        super(context);
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }
}
