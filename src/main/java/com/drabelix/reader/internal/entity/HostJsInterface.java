/*
 * Bridge object whose two @JavascriptInterface methods let page script in a WebView call into the
 * app; each forwards its own method name and string argument to one Callback.
 */
package com.drabelix.reader.internal.entity;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class HostJsInterface {
    public interface Callback {
        void onCallback(String method, String parameter);
    }

    Callback callback;
    WebView webView;

    public HostJsInterface(WebView webView, Callback callback) {
        this.webView = webView;
        this.callback = callback;
    }

    @JavascriptInterface
    public void search_book_name(String bookName) {
        // A null callback makes the call a silent no-op.
        if (callback != null)
            callback.onCallback("search_book_name", bookName);
    }

    @JavascriptInterface
    public void search_book_name_reg(String regStr) {
        if (callback != null)
            callback.onCallback("search_book_name_reg", regStr);
    }

}
