/*
 * Receives the two outcomes of a queue submit: the local file's path, or an error.
 */
package com.app.image;

/**
 * This callback is for {@link ImageLoader#submit(QueueRequest, ResultCallback)}
 */
public interface ResultCallback {

    public void onResult(ImageResult result);

    public void onError(ImageError error);

}
