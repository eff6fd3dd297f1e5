package com.drabelix.reader.internal.json.request;

import android.content.Context;

import java.util.Locale;

/**
 * A request whose action is its class name less "Request", lower-cased
 * (ClientUpdateRequest sends "clientupdate").
 */
public abstract class SimpleRequest extends JsonRequest {

    public SimpleRequest(Context context) {
        super(context);
    }

    @Override
    public String getAction() {
        String name = getClass().getSimpleName();
        if (name.endsWith("Request")) {
            name = name.substring(0, name.length() - "Request".length());
        }
        return name.toLowerCase(Locale.US);
    }

    @Override
    public void onPreExecute() {
    }
}
