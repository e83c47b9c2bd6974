/*
 * Public entry point for loading images, held as a lazily built singleton. init creates an
 * ImageDispatcher, which provides the cache and the network queue, and an ImageQueue that shares
 * the dispatcher's request queue and main Handler and keeps its files under the file cache
 * directory. loadImage is synchronous and only reads caches and local sources. load first tries
 * the queue's fetch plus a local read of the file it returns, and only then falls back to the
 * dispatcher. Both submit methods forward to the queue, and the callback version maps errors to
 * ImageError.
 */
package com.app.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.app.ContextHolder;
import com.app.util.BitmapDecoder;
import com.app.util.StringUtils;
import com.uzmap.pkg.lib.net.RequestError;

public class ImageLoader {

    private static ImageLoader instance;

    private ImageDispatcher dispatcher;
    private ImageDispatcher.ImageCache cache;
    private ImageQueue queue;
    private Context context;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader getInstance() {
        return getInstance(ContextHolder.getContext());
    }

    /**
     * The context matters only on the first call; after that the existing instance is returned
     * whatever context is passed.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
            instance.init();
        }
        return instance;
    }

    /**
     * Simple sync API
     * 
     * @param src a local or remote url
     * @param dest a path whose extension selects JPEG or PNG output
     * @return the path of the saved file, or null if the source could not be decoded or written
     */
    public static String saveToFile(String src, String dest) {
        return ImageUtils.saveToFile(src, dest);
    }

    /**
     * Simple sync API
     * 
     * @param req the image request
     * @return a decoded local/remote bitmap
     */
    public static final CachedImage loadImage(ImageRequest req) {
        // Unless both bounds are set, the sized lookup and decoding are skipped and loadLocal
        // reads the source at its natural size.
        if (!req.hasSize()) {
            return loadLocal(req);
        }

        ImageLoader loader = getInstance();
        CachedImage image = loader.getCached(req);
        if (image != null) {
            return image;
        }

        image = loadLocal(req);
        // When loadLocal yields undecoded data, it is decoded to fit maxWidth by maxHeight and
        // cached under the request's key; other results are returned unchanged and are not cached
        // here.
        if (image != null && image.isEncoded()) {
            Bitmap bitmap = BitmapDecoder.decode(
                    image.getData(), req.maxWidth, req.maxHeight);
            if (bitmap != null) {
                image = CachedImage.of(bitmap);
                final String key = CacheFactory.getCacheKey(req);
                loader.put(key, image);
            }
        }

        return image;
    }

    private void init() {
        dispatcher = ImageDispatcher.create(context);
        cache = dispatcher.getCache();
        // The file cache directory is resolved through CacheFiles before the queue gets it.
        queue = new ImageQueue(dispatcher.getRequestQueue(),
                dispatcher.getHandler(), CacheFiles.resolve(CacheFactory.getFileCacheDir(context)));
    }

    /**
     * Asks the queue's synchronous fetch, which answers at once without the network, then reads
     * the returned file path as a local source. Returns null when the queue gives no result.
     */
    private CachedImage loadFallback(ImageRequest req) {
        ImageResult result = submit(QueueRequest.create(req.url, req.useCache, 1, ""));
        if (result != null) {
            // The returned path is loaded as a new request, so the original maxWidth, maxHeight
            // and scaleType are not applied to it.
            req = ImageRequest.create(result.path);
            req.useCache = false;
            return ImageLoader.loadLocal(req);
        }
        return null;
    }

    private final static CachedImage loadLocal(ImageRequest req) {
        final String url = req.url;
        // A null or empty URL gives null at once.
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        // The cache is checked for local paths too, using CacheFactory's key for req.
        CachedImage ret = getInstance().getCached(req);
        if (ret != null) {
            return ret;
        }

        // Any URL starting with "http", https included, gets null here; other URLs are opened as
        // streams.
        if (url.startsWith("http")) {
            return null;
        }

        return StreamImageDecoder.fetch(url);

    }

    public ImageResult submit(QueueRequest request) {
        return queue.fetch(request);
    }

    public final CachedImage getCached(ImageRequest req) {
        return dispatcher.getCached(req);
    }

    /**
     * Set the queue max size
     * 
     * @param max the max size
     */
    public void setMaxSize(long max) {
        queue.setMaxSize(max);
    }

    public final void submit(QueueRequest request, final ResultCallback callback) {
        ImageQueue.Callback qcallback = new ImageQueue.Callback() {

            @Override
            public void onResponse(ImageQueue.Result result, boolean cached) {
                // Both branches deliver the same result, so the cached flag changes nothing; a
                // null result produces no callback.
                if (callback == null) {
                    return;
                }
                ImageResult r = result.getResult();
                if (cached && r != null) {
                    callback.onResult(r);
                } else if (r != null) {
                    callback.onResult(r);
                }
            }

            @Override
            public void onErrorResponse(RequestError error) {
                if (callback == null) {
                    return;
                }
                // Request errors reach the caller as ImageError built from their code and reason.
                ImageError err = ImageError.create(error.getCode(), error.getReason());
                callback.onError(err);
            }

        };
        queue.fetch(request, qcallback);
    }

    public final void load(ImageRequest req, final LoadListener listener) {
        // With no listener there is nobody to notify, so no work starts.
        if (listener == null) {
            return;
        }
        // If the queue's fetch and the local read succeed, the dispatcher is never used.
        CachedImage image = loadFallback(req);
        if (image != null) {
            listener.onGetSuccess(image);
            return;
        }

        ImageDispatcher.ImageListener l = new ImageDispatcher.ImageListener() {

            @Override
            public void onImageLoaded(ImageDispatcher.ImageContainer response, boolean isImmediate) {
                CachedImage imageBitmap = response.getBitmap();
                // On a cache miss the dispatcher's first immediate call carries a null bitmap and
                // is ignored here, so the listener hears only of a real image or an error.
                if (isImmediate && imageBitmap != null) {
                    listener.onGetSuccess(imageBitmap);
                } else if (imageBitmap != null) {
                    listener.onGetSuccess(imageBitmap);
                }
            }

            @Override
            public void onErrorResponse(RequestError error) {
                ImageError err = ImageError.create(error.getCode(), error.getReason());
                listener.onGetError(err);
            }

        };
        // Must run on the main thread; ImageDispatcher.get throws IllegalStateException otherwise.
        dispatcher.get(req, l);
    }

    public final void put(String key, CachedImage image) {
        // Goes to the dispatcher's CacheManager, which keeps any entry that already exists for the
        // key.
        cache.put(key, image);
    }

}
