/*
 * Request body with uid, ouid and page, all held as strings. The constructor only passes the
 * Context to SimpleRequest. The caller must format the page number as text, for example "1"; unset
 * fields are null and left out of the JSON.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class FansListRequest extends SimpleRequest {

    @Expose
    private String ouid;
    @Expose
    private String page;
    @Expose
    private String uid;

    public FansListRequest(Context context) {
        super(context);
    }

    public String getOuid() {
        return ouid;
    }

    public String getPage() {
        return page;
    }

    public String getUid() {
        return uid;
    }

    public void setOuid(String ouid) {
        this.ouid = ouid;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
