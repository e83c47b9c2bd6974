/*
 * Wraps one loaded image as either a decoded Bitmap or undecoded GIF bytes. isEncoded tells
 * callers which getter to use, and size gives a memory cache the entry's weight.
 */
package com.app.image;

import android.graphics.Bitmap;

/**
 * A decoded Bitmap or, for GIFs, the encoded bytes.
 */
public class CachedImage {

    private final Bitmap bitmap;
    private final byte[] data;

    private CachedImage(Bitmap bitmap, byte[] data) {
        this.bitmap = bitmap;
        this.data = data;
    }

    /** Null for a null bitmap. */
    public static CachedImage of(Bitmap bitmap) {
        return bitmap == null ? null : new CachedImage(bitmap, null);
    }

    public static CachedImage of(byte[] data) {
        return new CachedImage(null, data);
    }

    public boolean isEncoded() {
        return data != null;
    }

    public byte[] getData() {
        return data;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The bytes it holds, for the memory cache. */
    public int size() {
        // A bitmap counts its pixel bytes, so a 120x80 ARGB_8888 bitmap weighs 120*80*4 = 38400.
        return data != null ? data.length : bitmap.getByteCount();
    }

    public void release() {
        // Only a bitmap has pixel memory to recycle, and the check skips one that is already
        // recycled.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
