/*
 * Extracts the last segment after a dot or slash, for file paths and MIME types alike.
 */
package com.app.util;

public class PathUtils {

    /**
     * The text after the last '.' or '/', so "a/b.png" gives "png" and "image/gif" gives "gif";
     * "" for null or empty input.
     */
    public static String getExtension(String path) {
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        // With neither '.' nor '/', both indexes are -1 and max + 1 is 0, so "png" comes back
        // whole.
        return path.substring(Math.max(path.lastIndexOf('.'), path.lastIndexOf('/')) + 1);
    }
}
