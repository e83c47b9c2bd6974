// Stand-in for the app engine's network library (not served by any registry): the timeout of a
// request and how often BasicNetwork tries it again when no answer came.
package com.uzmap.pkg.lib.net;

public class DefaultRetryPolicy {

    public final int timeoutMs;
    public final int retries;
    /** Each retry waits this many times longer than the try before, added on. */
    public final float backoff;

    public DefaultRetryPolicy(int timeoutMs, int retries, float backoff) {
        this.timeoutMs = timeoutMs;
        this.retries = retries;
        this.backoff = backoff;
    }
}
