/*
 * Any failure, including a source that cannot be opened or read, gives null and logs the source as
 * not found.
 */
package com.app.image;

import android.graphics.Bitmap;

import com.app.util.IoUtils;
import com.app.util.StringUtils;
import com.uzmap.pkg.lib.debug.Logger;

import java.io.InputStream;

/**
 * 只加载本地文件，返回不缓存任何东西
 * 
 */
class StreamImageDecoder {

    static final CachedImage fetch(final String source) {
        if (StringUtils.isEmpty(source)) {
            return null;
        }
        InputStream in = null;
        try {
            in = IoUtils.openStream(source);
            if (in == null) {
                return null;
            }
            byte[] data = IoUtils.readBytes(in);
            // GIFs are detected from their header bytes and returned without decoding.
            if (ImageUtils.isGif(data)) {
                return CachedImage.of(data);
            } else {
                Bitmap bitmap = ImageUtils.decodeBitmap(data);
                if (bitmap != null) {
                    return CachedImage.of(bitmap);
                }
            }
        } catch (Exception e) {
            Logger.log("getImage: " + source + " not found!");
        } finally {
            // The stream is closed on every exit, including the early null return.
            IoUtils.closeQuietly(in);
        }
        return null;
    }
    
}
