// Stand-in for the app engine's network library (not served by any registry): a request that the
// RequestQueue runs; its subclass parses the response and delivers it on the main thread.
package com.uzmap.pkg.lib.net;

import com.uzmap.pkg.lib.net.error.RequestHeaderError;

import java.util.Collections;
import java.util.Map;

public abstract class Request<T> {

    public enum Priority { LOW, NORMAL, HIGH }

    private final String url;
    private final Response.ErrorListener errorListener;
    private DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(2500, 1, 1f);

    /**
     * @param method 0 for GET, the only method that the stand-in sends
     */
    public Request(int method, String url, Response.ErrorListener errorListener) {
        this.url = url;
        this.errorListener = errorListener;
    }

    public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public DefaultRetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public String getUrl() {
        return url;
    }

    /** The key of the response in the queue's Cache. */
    public String getCacheKey() {
        return url;
    }

    public Map<String, String> getHeaders() throws RequestHeaderError {
        return Collections.emptyMap();
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    /** Runs on a worker thread. */
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /** Runs on the main thread. */
    protected abstract void deliverResponse(T response);

    /** Runs on the main thread. */
    public void deliverError(RequestError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
