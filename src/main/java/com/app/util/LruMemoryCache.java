/*
 * A plain LruCache; since sizeOf isn't overridden, maxSize counts entries, not bytes.
 */
package com.app.util;

import android.util.LruCache;

public class LruMemoryCache<K, V> extends LruCache<K, V> {

    public LruMemoryCache(int maxSize) {
        super(maxSize);
    }
}
