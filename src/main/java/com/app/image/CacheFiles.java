/*
 * Maps a file to its place in the app's cache folder, reading that folder through ContextHolder,
 * which must be set first.
 */
package com.app.image;

import com.app.ContextHolder;
import com.app.util.HashUtils;

import java.io.File;

class CacheFiles {

    /**
     * The file in the app's cache folder that stands for the given one: a file inside that folder
     * as it is, any other (a local path or a url) a file in the folder named from its path.
     */
    static File resolve(File file) {
        File cacheDir = ContextHolder.getContext().getCacheDir();
        // The trailing separator stops a sibling folder whose name merely begins with the cache
        // folder's name from counting as inside it.
        if (file.getAbsolutePath().startsWith(cacheDir.getAbsolutePath() + File.separator)) {
            return file;
        }
        // Hashing the whole path gives each source one name, the same on every call.
        return new File(cacheDir, HashUtils.hash(file.getPath()));
    }
}
