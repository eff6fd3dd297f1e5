/*
 * Sends action "loginkuaiting": SimpleRequest drops "Request" from the class name and lower-cases
 * it. username and password go under keys of the same names.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class LoginKuaiTingRequest extends SimpleRequest {

    @Expose
    private String username;
    @Expose
    private String password;

    public LoginKuaiTingRequest(Context context) {
        super(context);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
