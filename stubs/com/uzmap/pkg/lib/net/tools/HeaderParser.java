// Stand-in for the app engine's network library (not served by any registry): reads answers' headers.
package com.uzmap.pkg.lib.net.tools;

import com.uzmap.pkg.lib.net.Cache;
import com.uzmap.pkg.lib.net.NetworkResponse;

import java.util.Map;

public class HeaderParser {

    /** The Content-Type without its parameters, or null. */
    public static String parseMimeType(Map<String, String> headers) {
        String type = headers == null ? null : headers.get("Content-Type");
        return type == null ? null : type.split(";")[0].trim();
    }

    /** The entry that the queue's Cache keeps for the answer. */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        return new Cache.Entry(response.data, parseMimeType(response.headers));
    }
}
