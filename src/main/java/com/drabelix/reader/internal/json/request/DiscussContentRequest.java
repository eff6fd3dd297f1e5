/*
 * Asks for a single thread as action "discusscontent", naming it by disscussid, the id
 * DiscussionInfo carries.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class DiscussContentRequest extends SimpleRequest {

    @Expose
    private String disscussid;

    public DiscussContentRequest(Context context) {
        super(context);
    }

    public void setDisscussid(String disscussid) {
        this.disscussid = disscussid;
    }
}
