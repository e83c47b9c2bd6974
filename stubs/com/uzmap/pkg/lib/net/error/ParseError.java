// Stand-in for the app engine's network library (not served by any registry): an answer that
// could not be parsed.
package com.uzmap.pkg.lib.net.error;

import com.uzmap.pkg.lib.net.NetworkResponse;
import com.uzmap.pkg.lib.net.RequestError;

public class ParseError extends RequestError {

    public ParseError(NetworkResponse response) {
        super(response.statusCode, "the answer could not be parsed");
    }

    public ParseError(Throwable cause) {
        super(NO_RESPONSE, String.valueOf(cause));
    }
}
