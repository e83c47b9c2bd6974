/*
 * Derives the names that image caching runs on: one key per request, and two folders under the
 * app's cache directory, one for the request queue's cache and one for ImageQueue downloads.
 */
package com.app.image;

import android.content.Context;

import java.io.File;

class CacheFactory {

    /**
     * The url, the size asked for and the scale type that the size is fitted by, so that a
     * resized image answers for no other size.
     */
    static String getCacheKey(ImageRequest req) {
        // For maxWidth 60 and maxHeight 40 the key starts "#W60#H40#S", followed by the scale
        // type's text and then the url.
        return "#W" + req.maxWidth + "#H" + req.maxHeight + "#S" + req.scaleType + req.url;
    }

    /** The request queue's disk cache. */
    static String getCacheDirectory(Context context) {
        return new File(context.getCacheDir(), "image").getAbsolutePath();
    }

    /** Where ImageQueue keeps downloads. */
    static File getFileCacheDir(Context context) {
        return new File(context.getCacheDir(), "download");
    }
}
