/*
 * Immutable error report handed to LoadListener.onGetError and ResultCallback.onError, pairing a
 * numeric code with a reason text.
 */
package com.app.image;

public class ImageError {

    private final int code;
    private final String reason;

    private ImageError(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    /**
     * @param code the HTTP status, or a negative code when no answer came
     */
    public static ImageError create(int code, String reason) {
        return new ImageError(code, reason);
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
