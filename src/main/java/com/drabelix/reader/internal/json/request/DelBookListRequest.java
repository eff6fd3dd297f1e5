/*
 * Request body pairing a uid with a list of UserBookListItem entries under the key bookinfo. The
 * constructor only passes the Context to SimpleRequest. The list is held by reference, so edits
 * made to it after setBookinfo still appear when the body is serialized.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.UserBookListItem;

import java.util.List;

public class DelBookListRequest extends SimpleRequest {

    @Expose
    private List<UserBookListItem> bookinfo;
    @Expose
    private String uid;

    public DelBookListRequest(Context context) {
        super(context);
    }

    public List<UserBookListItem> getBookinfo() {
        return bookinfo;
    }

    public String getUid() {
        return uid;
    }

    public void setBookinfo(List<UserBookListItem> bookinfo) {
        this.bookinfo = bookinfo;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
