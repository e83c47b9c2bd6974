// Stand-in for the app engine's network library (not served by any registry): why a request failed.
package com.uzmap.pkg.lib.net;

public class RequestError extends Exception {

    /** No answer came: the connection failed or timed out. */
    public static final int NO_RESPONSE = -1;

    private final int code;

    /**
     * @param code the HTTP status, or a negative code when no answer came
     */
    public RequestError(int code, String reason) {
        super(reason);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return getMessage();
    }
}
