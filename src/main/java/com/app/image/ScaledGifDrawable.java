/*
 * A GIF drawable that reports its intrinsic size converted from dp to pixels at the system display
 * density, and keeps its source string for toString.
 */
package com.app.image;

import com.apicloud.third.gif.GifDrawable;

import java.io.IOException;

public class ScaledGifDrawable extends GifDrawable {

    private final String source;

    public ScaledGifDrawable(byte[] data, String source) throws IOException {
        super(data);
        this.source = source;
    }

    public static ScaledGifDrawable create(byte[] data, String source) {
        try {
            // Returns null instead of throwing when the bytes cannot be read as a GIF.
            return new ScaledGifDrawable(data, source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getIntrinsicHeight() {
        // The GIF's own size is treated as dp: at density 2.0, a GIF 100 pixels high reports 200.
        return ImageUtils.dpToPx(super.getIntrinsicHeight());
    }

    @Override
    public int getIntrinsicWidth() {
        return ImageUtils.dpToPx(super.getIntrinsicWidth());
    }

    @Override
    public String toString() {
        return source == null ? "empty gif" : source;
    }

}
