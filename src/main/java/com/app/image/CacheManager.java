/*
 * Two-level image cache. An LRU memory map sits in front of a disk cache that is attached
 * afterwards through setDiskCache. get tries memory first; load then reads the disk entry, keeps
 * GIF data as raw bytes or decodes anything else to a bitmap, and copies the result into memory.
 * getInstance builds one shared instance lazily, with a default config whose memory budget is an
 * eighth of the app's memory class in megabytes (64 gives 8 MB). Until setDiskCache is called,
 * every disk lookup returns null.
 */
package com.app.image;

import android.content.Context;

import com.app.util.LruMemoryCache;
import com.uzmap.pkg.lib.net.Cache;

public class CacheManager implements ImageDispatcher.ImageCache {

    /**
     * Filled only by getInstance; create skips it and returns a new, separate manager on each
     * call.
     */
    static CacheManager instance;

    /** L1 - in-memory cache **/
    private LruMemoryCache<String, CachedImage> memoryCache;

    /** L2 - disk cache **/
    private Cache diskCache;

    private CacheManager(Context context, CacheConfig config) {
        // Only the memory level is built here; the disk level stays null until setDiskCache.
        configure(context, config);
    }

    private CacheManager(Context context, String dir) {
        this(context, new CacheConfig.DefaultCacheConfig(context, dir));
    }

    public static CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = create(context, CacheFactory.getCacheDirectory(context));
        }
        return instance;
    }

    public static CacheManager create(Context context, String dir) {
        return new CacheManager(context, dir);
    }

    private void configure(Context context, CacheConfig config) {
        if (config.memoryCacheEnabled) {
            // memoryCache stays null when memory caching is disabled, which makes getMemory return
            // null and put do nothing.
            memoryCache = new LruMemoryCache<String, CachedImage>(config.memorySize) {

                @Override
                protected int sizeOf(String key, CachedImage value) {
                    // The LRU compares the sum of these CachedImage sizes against
                    // config.memorySize to decide when to evict.
                    return CacheManager.sizeOf(value);
                }

                @Override
                protected void entryRemoved(boolean evicted, String key,
                        CachedImage oldValue, CachedImage newValue) {
                    // The image leaving the map is released, so a caller still holding a cached
                    // image may find it released once it is evicted.
                    if (oldValue != null) {
                        oldValue.release();
                    }
                }

            };
        }
    }

    private static int sizeOf(CachedImage value) {
        return value.size();
    }

    private CachedImage loadFromDisk(String key) {
        if (diskCache != null) {
            Cache.Entry entry = diskCache.get(key);
            if (entry != null && entry.data != null) {
                // GIFs are rebuilt from raw bytes; other entries are decoded at full size, and
                // decodeBitmap returns null when decoding throws.
                if (ImageUtils.isGifMime(entry.getMimeType()) || ImageUtils.isGif(entry.data)) {
                    return CachedImage.of(entry.data);
                } else {
                    return CachedImage.of(ImageUtils.decodeBitmap(entry.data));
                }
            }
        }
        return null;
    }

    @Override
    public CachedImage get(String key) {
        CachedImage value = getMemory(key);
        if (value != null) {
            return value;
        }
        return load(key);
    }

    final void setDiskCache(Cache dc) {
        this.diskCache = dc;
    }

    @Override
    public void put(String k, CachedImage v) {
        // An entry already present for the key is kept, and the new image is not stored.
        if (memoryCache != null && memoryCache.get(k) == null) {
            memoryCache.put(k, v);
        }
    }

    public final CachedImage getMemory(String key) {
        if (memoryCache != null) {
            return memoryCache.get(key);
        }
        return null;
    }

    public final CachedImage load(String key) {
        CachedImage value = loadFromDisk(key);
        if (value != null) {
            // fill memory
            put(key, value);
            return value;
        }
        return null;
    }

}
