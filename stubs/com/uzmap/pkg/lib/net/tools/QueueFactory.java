// Stand-in for the app engine's network library (not served by any registry): makes a request
// queue with its disk cache.
package com.uzmap.pkg.lib.net.tools;

import android.content.Context;

import com.uzmap.pkg.lib.net.Cache;
import com.uzmap.pkg.lib.net.RequestQueue;

import java.io.File;

public class QueueFactory {

    /**
     * @param threadPoolSize the worker threads, 4 when not positive
     * @param dir the disk cache's folder
     * @param name a subfolder of dir for the cache, "" for dir itself
     */
    public static RequestQueue newRequestQueue(Context context, BasicNetwork network,
            int threadPoolSize, String dir, String name) {
        return new RequestQueue(new Cache(new File(dir, name)), network,
                threadPoolSize > 0 ? threadPoolSize : 4);
    }
}
