package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * Asks for the latest client version, sending the installed version name and the device model.
 */
public class ClientUpdateRequest extends SimpleRequest {

    @Expose
    private String vid;
    @Expose
    private String model;

    public ClientUpdateRequest(Context context) {
        super(context);
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
