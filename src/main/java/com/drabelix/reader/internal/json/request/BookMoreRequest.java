/*
 * Sends action "bookmore", derived by SimpleRequest from the class name. It carries the book id
 * and the user id under the keys bookid and uid.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class BookMoreRequest extends SimpleRequest {

    @Expose
    private String bookid;
    @Expose
    private String uid;

    public BookMoreRequest(Context context) {
        super(context);
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
