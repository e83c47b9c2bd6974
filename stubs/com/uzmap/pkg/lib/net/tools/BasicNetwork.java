// Stand-in for the app engine's network library (not served by any registry): sends a request
// through the stack, trying again by its retry policy when no answer came.
package com.uzmap.pkg.lib.net.tools;

import com.uzmap.pkg.lib.net.DefaultRetryPolicy;
import com.uzmap.pkg.lib.net.NetworkResponse;
import com.uzmap.pkg.lib.net.Request;
import com.uzmap.pkg.lib.net.RequestError;
import com.uzmap.pkg.lib.net.http.DefaultHttpStack;

import java.io.IOException;

public class BasicNetwork {

    public interface Rewriter {
        String rewriteUrl(String originalUrl);
    }

    private final Rewriter rewriter;
    private final DefaultHttpStack stack;

    public BasicNetwork(Rewriter rewriter, DefaultHttpStack stack) {
        this.rewriter = rewriter;
        this.stack = stack;
    }

    /** A 2xx answer, else a RequestError with the HTTP status, or RequestError.NO_RESPONSE. */
    public NetworkResponse performRequest(Request<?> request) throws RequestError {
        String url = rewriter.rewriteUrl(request.getUrl());
        DefaultRetryPolicy policy = request.getRetryPolicy();
        int timeout = policy.timeoutMs;
        for (int attempt = 0; ; attempt++) {
            try {
                NetworkResponse response = stack.performRequest(url, request.getHeaders(), timeout);
                if (response.statusCode < 200 || response.statusCode > 299) {
                    throw new RequestError(response.statusCode, "HTTP " + response.statusCode + " for " + url);
                }
                return response;
            } catch (IOException e) {
                if (attempt >= policy.retries) {
                    throw new RequestError(RequestError.NO_RESPONSE, e.toString());
                }
                timeout += (int) (timeout * policy.backoff);
            }
        }
    }
}
