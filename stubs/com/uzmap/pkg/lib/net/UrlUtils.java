// Stand-in for the app engine's network library (not served by any registry): url helpers.
package com.uzmap.pkg.lib.net;

public class UrlUtils {

    /** The url as it is sent: trimmed, spaces escaped. */
    public static String resolve(String url) {
        return url.trim().replace(" ", "%20");
    }

    /** The text after the last '.' of the url's last path segment, case kept; "" when none. */
    public static String getExtension(String url) {
        String path = url.replaceFirst("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
