// Stand-in for the app engine's network library (not served by any registry): request headers.
package com.uzmap.pkg.lib.net.http;

import java.util.HashMap;

public class HttpHeaders extends HashMap<String, String> {

    /** The headers sent with every image request. */
    public static HttpHeaders defaults() {
        HttpHeaders headers = new HttpHeaders();
        headers.put("Accept", "image/*,*/*");
        return headers;
    }
}
