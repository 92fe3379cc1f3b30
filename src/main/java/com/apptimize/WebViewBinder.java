/*
 * Registers one String property for WebView with the reader. Reading it returns the URL the view
 * reports, and writing it calls loadUrl with the given value. The key and the converter come from
 * PropertyFactory.create's arguments.
 */
package com.apptimize;

import android.webkit.WebView;

/**
 * Declares the WebView property: the URL shown.
 */
public class WebViewBinder {
    // property names (string table entries, kept empty)
    private static final String[] KEYS = {""};

    public static void register(PropertyReader reader) {
        reader.add(PropertyFactory.create(KEYS[0], Flags.DEFAULT, IdentityConverter.of(String.class),
                new ViewBinder.Property<WebView, String>(WebView.class, String.class, KEYS[0]) {
                    @Override
                    public String get(WebView view) {
                        return view.getUrl();
                    }

                    @Override
                    public void set(WebView view, String value) {
                        view.loadUrl(value);
                    }
                }));
    }
}
