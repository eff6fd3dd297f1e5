package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * The catalog of a book of the app's server (action bookcataloglist).
 */
public class BookCatalogListRequest extends SimpleRequest {

    @Expose
    private String bookid;

    public BookCatalogListRequest(Context context) {
        super(context);
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }
}
