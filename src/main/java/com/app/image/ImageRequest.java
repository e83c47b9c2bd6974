/*
 * A mutable description of one image load: source URL, optional bounds, scale type, bitmap config
 * and a cache flag that starts out true.
 */
package com.app.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.app.util.UriUtils;

public class ImageRequest {

    public String url;

    public int maxWidth;

    public int maxHeight;

    public ImageView.ScaleType scaleType;

    public boolean useCache;

    public Bitmap.Config config;

    public ImageRequest(String url) {
        this.useCache = true;
        this.url = url;
    }

    public static ImageRequest withoutCache(String url) {
        ImageRequest request = new ImageRequest(url);
        request.useCache = false;
        return request;
    }

    public static ImageRequest create(String url) {
        return new ImageRequest(url);
    }

    public boolean hasSize() {
        // Both bounds must be positive; a request with only one bound counts as unsized.
        return maxWidth > 0 && maxHeight > 0;
    }

    public boolean isDataUri() {
        return UriUtils.isDataUri(url);
    }

    public boolean isRemoteUrl() {
        return UriUtils.isRemoteUrl(url);
    }

}
