/*
 * Immutable answer of a queue request, holding the local path of the image file.
 */
package com.app.image;

public class ImageResult {

    /** The local file of the image. */
    public final String path;

    public ImageResult(String path) {
        this.path = path;
    }
}
