// Stand-in for the app engine's network library (not served by any registry): runs each request
// on a worker thread, answering from its Cache when the request's cache key is there, else through
// the network and storing the answer's cache entry under that key; delivers on the main thread.
package com.uzmap.pkg.lib.net;

import android.os.Handler;
import android.os.Looper;

import com.uzmap.pkg.lib.net.tools.BasicNetwork;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    private final Cache cache;
    private final BasicNetwork network;
    private final ExecutorService workers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RequestQueue(Cache cache, BasicNetwork network, int threadPoolSize) {
        this.cache = cache;
        this.network = network;
        this.workers = Executors.newFixedThreadPool(threadPoolSize);
    }

    public Cache getCache() {
        return cache;
    }

    public <T> Request<T> add(final Request<T> request) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                Response<T> response;
                try {
                    String key = request.getCacheKey();
                    Cache.Entry entry = cache.get(key);
                    if (entry != null) {
                        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                        if (entry.getMimeType() != null) {
                            headers.put("Content-Type", entry.getMimeType());
                        }
                        response = request.parseNetworkResponse(new NetworkResponse(200, entry.data, headers));
                    } else {
                        response = request.parseNetworkResponse(network.performRequest(request));
                        if (response.isSuccess() && response.cacheEntry != null) {
                            cache.put(key, response.cacheEntry);
                        }
                    }
                } catch (RequestError e) {
                    response = Response.error(e);
                }
                deliver(request, response);
            }
        });
        return request;
    }

    private <T> void deliver(final Request<T> request, final Response<T> response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (response.isSuccess()) {
                    request.deliverResponse(response.result);
                } else {
                    request.deliverError(response.error);
                }
            }
        });
    }
}
