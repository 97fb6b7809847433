/*
 * Encodes a query value as form-urlencoded UTF-8, so spaces become '+'. Java requires UTF-8
 * support, so the checked exception is rethrown unchecked.
 */
package com.syrivel.android.common.http;

import java.io.UnsupportedEncodingException;

/**
 * URL encoding of query values.
 */
public final class URLEncoder {

    private URLEncoder() {
    }

    public static String utf8Encode(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
