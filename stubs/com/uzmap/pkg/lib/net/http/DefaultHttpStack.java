// Stand-in for the app engine's network library (not served by any registry): one GET over
// java.net's HttpURLConnection.
package com.uzmap.pkg.lib.net.http;

import com.uzmap.pkg.lib.net.NetworkResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DefaultHttpStack {

    public NetworkResponse performRequest(String url, Map<String, String> headers, int timeoutMs)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), String.join(", ", header.getValue()));
                }
            }
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] data = body == null ? new byte[0] : body.readAllBytes();
            return new NetworkResponse(status, data, responseHeaders);
        } finally {
            connection.disconnect();
        }
    }
}
