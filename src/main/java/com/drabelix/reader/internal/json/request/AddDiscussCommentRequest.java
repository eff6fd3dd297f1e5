/*
 * Posts a reply to a thread as action "adddiscusscomment". disscussid names the thread, as
 * DiscussionInfo.getDisscussid returns it, and uid and text go alongside.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class AddDiscussCommentRequest extends SimpleRequest {

    @Expose
    private String uid;
    @Expose
    private String disscussid;
    @Expose
    private String text;

    public AddDiscussCommentRequest(Context context) {
        super(context);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setDisscussid(String disscussid) {
        this.disscussid = disscussid;
    }

    public void setText(String text) {
        this.text = text;
    }
}
