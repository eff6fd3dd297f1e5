/*
 * Request body whose only field of its own is bookname. The constructor passes the Context to
 * SimpleRequest, and an unset bookname is null and left out of the JSON.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class EstimateIllegalRequest extends SimpleRequest {
    @Expose
    private String bookname;

    public EstimateIllegalRequest(Context context) {
        super(context);
    }

    public String getBookname() {
        return bookname;
    }

    public void setBookname(String bookname) {
        this.bookname = bookname;
    }
}
