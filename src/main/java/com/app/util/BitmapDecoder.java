/*
 * Decodes encoded image bytes into a Bitmap bounded by a width and height, in two passes so the
 * full-size image is never held in memory.
 */
package com.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {

    /**
     * Decodes the image no larger than needed for the bounds: sampled down by powers of two while
     * both sides stay at least as large as the bounds, then scaled to fit them, ratio kept.
     * Returns null when the data can't be decoded.
     */
    public static Bitmap decode(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        // For a 1000x800 image and bounds of 200x150: 500x400 fits so the sample becomes 2,
        // 250x200 fits so it becomes 4, and 125 is below 200 so it stops. The decode is about
        // 250x200, then scaled by min(0.8, 0.75) to 188x150.
        while (options.outWidth / (sampleSize * 2) >= maxWidth
                && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Undecodable data, or a bitmap already inside the bounds, is returned as it is, with no
        // extra copy.
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Math.max(1, ...) stops a very thin image from rounding a side to 0, which
        // createScaledBitmap rejects.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        bitmap.recycle();
        return scaled;
    }
}
