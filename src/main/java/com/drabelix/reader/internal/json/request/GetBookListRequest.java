/*
 * Asks for one page of a user's book list as action "getbooklist", derived from the class name.
 * uid and page are both sent as strings.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class GetBookListRequest extends SimpleRequest {

    @Expose
    private String uid;
    @Expose
    private String page;

    public GetBookListRequest(Context context) {
        super(context);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setPage(String page) {
        this.page = page;
    }
}
