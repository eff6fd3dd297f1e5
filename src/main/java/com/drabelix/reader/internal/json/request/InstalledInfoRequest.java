package com.drabelix.reader.internal.json.request;

import android.content.Context;

/**
 * Registers the installation and gets the token that every other request carries.
 */
public class InstalledInfoRequest extends SimpleRequest {

    public InstalledInfoRequest(Context context) {
        super(context);
    }
}
