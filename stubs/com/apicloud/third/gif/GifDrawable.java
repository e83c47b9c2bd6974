// Stand-in for a GIF renderer (not rebuilt here): a Drawable of the GIF's own size that draws its
// first frame, and throws IOException for bytes that are no GIF.
package com.apicloud.third.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.IOException;

public class GifDrawable extends Drawable {

    private final int width;
    private final int height;
    private final Bitmap firstFrame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GifDrawable(byte[] data) throws IOException {
        if (data == null || data.length < 10 || !new String(data, 0, 6, "ISO-8859-1").matches("GIF8[79]a")) {
            throw new IOException("not a GIF");
        }
        // the logical screen size, little-endian, follows the 6-byte signature
        width = (data[6] & 0xFF) | (data[7] & 0xFF) << 8;
        height = (data[8] & 0xFF) | (data[9] & 0xFF) << 8;
        firstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Override
    public void draw(Canvas canvas) {
        if (firstFrame != null) {
            canvas.drawBitmap(firstFrame, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
