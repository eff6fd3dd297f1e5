/*
 * Asks for one page of a thread's replies as action "discusscomentslist", the class name
 * lower-cased without "Request". page is a string like DiscussComentsListResponse's nextpage.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class DiscussComentsListRequest extends SimpleRequest {

    @Expose
    private String disscussid;
    @Expose
    private String page;

    public DiscussComentsListRequest(Context context) {
        super(context);
    }

    public void setDisscussid(String disscussid) {
        this.disscussid = disscussid;
    }

    public void setPage(String page) {
        this.page = page;
    }
}
