/*
 * Static prefix checks telling whether a url is a data: uri or an http(s) address; null gives
 * false.
 */
package com.app.util;

public class UriUtils {

    public static boolean isDataUri(String url) {
        return url != null && url.startsWith("data:");
    }

    public static boolean isRemoteUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }
}
