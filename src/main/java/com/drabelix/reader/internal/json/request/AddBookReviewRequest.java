/*
 * Posts a review as action "addbookreview", the class name less "Request", lower-cased. bookid,
 * uid and text are sent under keys named after the fields.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class AddBookReviewRequest extends SimpleRequest {

    @Expose
    private String bookid;
    @Expose
    private String uid;
    @Expose
    private String text;

    public AddBookReviewRequest(Context context) {
        super(context);
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setText(String text) {
        this.text = text;
    }
}
