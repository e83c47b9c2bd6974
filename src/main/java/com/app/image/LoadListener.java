package com.app.image;

/**
 * This listener is for {@link ImageLoader#load(ImageRequest, LoadListener)}
 *
 */
public interface LoadListener {

    /**
     * Called on success.
     */
    public void onGetSuccess(CachedImage image);

    /**
     * Called on error.
     */
    public void onGetError(ImageError error);

}
