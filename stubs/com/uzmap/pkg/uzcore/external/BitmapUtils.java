// Stand-in for the app engine's bitmap helper (the engine is a host program, not rebuilt here):
// decodes a local path, a file:// url or an http(s) url.
package com.uzmap.pkg.uzcore.external;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {

    /** Null when the source can't be read or decoded. */
    public static Bitmap decode(String src, int sampleSize) {
        if (src == null || src.isEmpty()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        if (!src.startsWith("http://") && !src.startsWith("https://")) {
            File file = new File(src.startsWith("file://") ? src.substring(7) : src);
            return file.isFile() ? BitmapFactory.decodeFile(file.getPath(), options) : null;
        }
        try (InputStream in = new URL(src).openStream()) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        }
    }
}
