// Stand-in for the app engine's network library (not served by any registry): a request's
// headers could not be made.
package com.uzmap.pkg.lib.net.error;

import com.uzmap.pkg.lib.net.RequestError;

public class RequestHeaderError extends RequestError {

    public RequestHeaderError(String reason) {
        super(NO_RESPONSE, reason);
    }
}
