/*
 * Request body carrying uid and ouid as @Expose fields. The constructor only passes the Context to
 * SimpleRequest. An id left unset stays null and is omitted from the JSON, because Gson skips null
 * fields by default.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class KtUserInfoRequest extends SimpleRequest {

    @Expose
    private String ouid;
    @Expose
    private String uid;

    public KtUserInfoRequest(Context context) {
        super(context);
    }

    public String getOuid() {
        return ouid;
    }

    public String getUid() {
        return uid;
    }

    public void setOuid(String ouid) {
        this.ouid = ouid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
