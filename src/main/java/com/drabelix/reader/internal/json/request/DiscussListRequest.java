package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * One page of the forum's threads, newest first (action "discusslist"); page is "1" first, then the
 * previous answer's nextpage.
 */
public class DiscussListRequest extends SimpleRequest {

    @Expose
    private String page;

    public DiscussListRequest(Context context) {
        super(context);
    }

    public void setPage(String page) {
        this.page = page;
    }
}
