package com.app.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

abstract class CacheConfig {

    protected final static Bitmap.CompressFormat defaultFormat = Bitmap.CompressFormat.JPEG;

    /**
     * The memory cache size
     */
    public int memorySize;

    /**
     * The disk cache size
     */
    public long diskSize;

    /**
     * The cache directory
     */
    public String directory;

    /**
     * The compress format
     */
    public Bitmap.CompressFormat compressFormat;

    /**
     * The cache image quality
     */
    public int quality;

    /**
     * Indicate enable memory cache or not
     */
    public boolean memoryCacheEnabled;

    /**
     * Indicate verbose logging or not
     */
    public boolean verbose;

    /**
     * Indicate check the data integrity or not
     */
    public boolean checkIntegrity;

    /**
     * The file name prefix, default "img_"
     */
    public String filePrefix;

    /**
     * Application max memory size
     */
    public int memoryClass;

    public CacheConfig() {
        // These defaults apply unless a subclass overwrites them. DefaultCacheConfig replaces
        // memorySize and memoryClass.
        memorySize = 2 * 1024 * 1024; // 2M
        diskSize = 10 * 1024 * 1024; // 10M
        compressFormat = defaultFormat;
        quality = 100;
        memoryCacheEnabled = true;
        verbose = false;
        checkIntegrity = false;
        filePrefix = "img_";
        memoryClass = 0;
    }

    static class DefaultCacheConfig extends CacheConfig {

        public DefaultCacheConfig(Context context, String dir) {
            super();
            this.directory = dir;
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            this.memoryClass = am.getMemoryClass();
            // Integer division in MB, then converted to bytes. For example, memoryClass 64 gives 8
            // * 1024 * 1024 = 8388608, and memoryClass 20 gives 2 MB.
            this.memorySize = (memoryClass / 8) * 1024 * 1024;
        }

    }

}
