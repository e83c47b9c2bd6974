/*
 * Merges image downloads on the main thread. get answers from the cache at once; otherwise it
 * registers an ImageContainer under the request's cache key and either joins an in-flight
 * PendingRequest for that key or queues a new BitmapRequest. When the request finishes, its
 * listener stores the image in the cache and moves the pending entry from inFlight to
 * readyRequests. A single Runnable posted to the main Handler then delivers every ready result in
 * one batch. get enforces the main thread through checkMainThread.
 */
package com.app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.uzmap.pkg.lib.net.Request;
import com.uzmap.pkg.lib.net.RequestError;
import com.uzmap.pkg.lib.net.RequestQueue;
import com.uzmap.pkg.lib.net.Response;
import com.uzmap.pkg.lib.net.UrlUtils;
import com.uzmap.pkg.lib.net.http.DefaultHttpStack;
import com.uzmap.pkg.lib.net.tools.BasicNetwork;
import com.uzmap.pkg.lib.net.tools.QueueFactory;

import java.util.HashMap;
import java.util.LinkedList;

class ImageDispatcher {

    private final RequestQueue requestQueue;

    private final ImageCache cache;

    /**
     * One network request per cache key, with every container waiting on it attached.
     */
    private final HashMap<String, PendingRequest> inFlight = new HashMap<String, PendingRequest>();

    /**
     * Finished requests waiting for the batched delivery; emptied at the end of each run.
     */
    private final HashMap<String, PendingRequest> readyRequests = new HashMap<String, PendingRequest>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null while a delivery Runnable is posted but has not yet run, so later results join that
     * batch instead of posting another.
     */
    private Runnable dispatchTask;

    int maxRequests = 100;

    interface ImageCache {

        public CachedImage get(String key);

        public void put(String key, CachedImage image);

    }

    interface ImageListener extends Response.ErrorListener {

        public void onImageLoaded(ImageContainer response, boolean isImmediate);

    }

    ImageDispatcher(RequestQueue requestQueue, ImageCache cache) {
        this.requestQueue = requestQueue;
        this.cache = cache;
    }

    static ImageDispatcher create(Context context) {
        // The queue's cache becomes the CacheManager's disk level, so CacheManager.load reads the
        // same cache this queue uses.
        RequestQueue queue = QueueFactory.newRequestQueue(context, new BasicNetwork(
                new UrlRewriter(), new DefaultHttpStack()), -1, CacheFactory.getCacheDirectory(context), "");
        CacheManager cm = CacheManager.getInstance(context);
        cm.setDiskCache(queue.getCache());
        return new ImageDispatcher(queue, cm);
    }

    private Request<CachedImage> createRequest(ImageRequest req, final String key) {
        // Every request built here decodes to RGB_565, overwriting whatever config the caller set
        // on the same req object.
        req.config = Bitmap.Config.RGB_565;
        return new BitmapRequest(req.url, new Response.Listener<CachedImage>() {

            @Override
            public void onResponse(CachedImage response) {
                onBitmapLoaded(key, response);
            }

        }, req, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(RequestError error) {
                onRequestError(key, error);
            }

        });
    }

    private void onBitmapLoaded(String key, CachedImage im) {
        // Stored even when no pending entry is left, so a later get for this key hits the cache.
        cache.put(key, im);
        // Removing the entry ends coalescing for this key; a later miss starts a new request.
        PendingRequest pending = inFlight.remove(key);
        if (pending != null) {
            pending.bitmap = im;
            scheduleDelivery(key, pending);
        }
    }

    private void onRequestError(String key, RequestError error) {
        PendingRequest pending = inFlight.remove(key);
        if (pending != null) {
            pending.setError(error);
            scheduleDelivery(key, pending);
        }
    }

    private class PendingRequest {

        private CachedImage bitmap;
        private RequestError error;
        private final Request<?> request;
        private final LinkedList<ImageContainer> containers = new LinkedList<ImageContainer>();

        public PendingRequest(Request<?> request, ImageContainer container) {
            this.request = request;
            this.containers.add(container);
        }

        public RequestError getError() {
            return error;
        }

        public void addContainer(ImageContainer container) {
            containers.add(container);
        }

        public void setError(RequestError error) {
            this.error = error;
        }
    }

    private void scheduleDelivery(String cacheKey, PendingRequest request) {
        readyRequests.put(cacheKey, request);
        // If a run is already posted, the put above is enough for this result to go out with it.
        if (dispatchTask == null) {
            dispatchTask = new Runnable() {

                @Override
                public void run() {
                    for (PendingRequest wrapper : readyRequests.values()) {
                        for (ImageContainer item : wrapper.containers) {
                            // Containers without a listener are skipped.
                            if (item.listener == null) {
                                continue;
                            }
                            // Each container of a request gets the same outcome: the bitmap is
                            // copied into it before onImageLoaded is called with isImmediate
                            // false, or the shared error is passed on.
                            if (wrapper.getError() == null) {
                                item.bitmap = wrapper.bitmap;
                                item.listener.onImageLoaded(item, false);
                            } else {
                                item.listener.onErrorResponse(wrapper.getError());
                            }
                        }
                    }
                    // Clearing and nulling here lets the next completion post a fresh Runnable.
                    readyRequests.clear();
                    dispatchTask = null;
                }
            };

            mainHandler.post(dispatchTask);
        }
    }

    private static String keyFor(ImageRequest req) {
        return CacheFactory.getCacheKey(req);
    }

    private void checkMainThread() {
        // Throws IllegalStateException off the main thread, because inFlight and the delivery
        // state are plain HashMaps.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    public CachedImage getCached(ImageRequest req) {
        String key = keyFor(req);
        return cache.get(key);
    }

    public ImageContainer get(ImageRequest req, ImageListener listener) {
        checkMainThread();
        String key = keyFor(req);
        CachedImage cached = cache.get(key);
        if (cached != null) {
            // Cache hit: the container gets no key and no listener, the listener is called
            // synchronously with isImmediate true, and nothing is queued.
            ImageContainer container = new ImageContainer(cached, req.url, null, null);
            listener.onImageLoaded(container, true);
            return container;
        }
        ImageContainer imageContainer = new ImageContainer(null, req.url, key, listener);
        // On a miss the listener is also called at once with isImmediate true and a null bitmap,
        // so listeners must handle a null bitmap in that call.
        listener.onImageLoaded(imageContainer, true);

        PendingRequest existingRequest = inFlight.get(key);
        // A second get for a key that is already loading attaches its container instead of
        // fetching again.
        if (existingRequest != null) {
            existingRequest.addContainer(imageContainer);
            return imageContainer;
        }
        Request<CachedImage> newRequest = createRequest(req, key);
        requestQueue.add(newRequest);
        // Registered so the completion callbacks can find every waiting container by key.
        inFlight.put(key, new PendingRequest(newRequest, imageContainer));
        return imageContainer;
    }

    /**
     * Handle returned to callers; on a miss its bitmap is filled in by the delivery task once the
     * request completes.
     */
    public class ImageContainer {

        private CachedImage bitmap;
        private final ImageListener listener;
        private final String cacheKey;
        private final String requestUrl;

        public ImageContainer(CachedImage image, String url, String key, ImageListener l) {
            this.bitmap = image;
            this.requestUrl = url;
            this.cacheKey = key;
            this.listener = l;
        }

        public CachedImage getBitmap() {
            return bitmap;
        }

    }

    private static class UrlRewriter implements BasicNetwork.Rewriter {
        @Override
        public String rewriteUrl(String originalUrl) {
            // Every URL goes through UrlUtils.resolve before the network layer fetches it.
            return UrlUtils.resolve(originalUrl);
        }
    }

    public ImageCache getCache() {
        return cache;
    }

    public Handler getHandler() {
        return mainHandler;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

}
