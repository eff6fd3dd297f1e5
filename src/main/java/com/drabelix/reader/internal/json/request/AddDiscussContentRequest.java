/*
 * Starts a thread as action "adddiscusscontent", derived from the class name by SimpleRequest. It
 * sends uid, title and text, the fields a thread has in DiscussionInfo.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class AddDiscussContentRequest extends SimpleRequest {

    @Expose
    private String uid;
    @Expose
    private String title;
    @Expose
    private String text;

    public AddDiscussContentRequest(Context context) {
        super(context);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }
}
