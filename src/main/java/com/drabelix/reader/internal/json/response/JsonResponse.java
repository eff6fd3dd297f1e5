package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * The fields every answer of the app server has: the result code, a message, and a token when
 * the server hands out a new one.
 */
public class JsonResponse {
    @Expose
    private String ret;
    @Expose
    private String msg;
    @Expose
    private String token;

    public String getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }
}
