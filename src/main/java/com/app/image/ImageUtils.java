package com.app.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.app.util.Base64Codec;
import com.app.util.HashUtils;
import com.app.util.LruMemoryCache;
import com.app.util.PathUtils;
import com.app.util.StringUtils;
import com.uzmap.pkg.lib.net.UrlUtils;
import com.uzmap.pkg.uzcore.external.BitmapUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {

    /**
     * Each entry counts 1, so at most 20 decoded data URIs are kept regardless of their size.
     * Evicted images are released.
     */
    private static LruMemoryCache<String, CachedImage> memoryCache = new LruMemoryCache<String, CachedImage>(20) {

        @Override
        protected int sizeOf(String key, CachedImage value) {
            return 1;
        }

        @Override
        protected void entryRemoved(boolean evicted, String key,
                CachedImage oldValue, CachedImage newValue) {
            if (oldValue != null) {
                oldValue.release();
            }
        }

    };

    /**
     * Convert the dip unit to pixel
     * 
     * @param dip a value in dip
     */
    public static int dpToPx(int dip) {
        // Uses the system display density. For example, 10 dip at 2.0 gives 20 px, and 3 dip at
        // 1.5 rounds 4.5 up to 5.
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Decode data by BitmapFactory
     * 
     * @param data input image data
     * @return Bitmap
     */
    public static Bitmap decodeBitmap(byte[] data) {
        // Null data throws inside the try and ends as a null return, the same as undecodable
        // bytes.
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Decode a data URI and keep the result in the memory cache
     * 
     * @param data the data URI
     * @return the decoded image, or null
     */
    public static CachedImage decodeDataUri(final String data) {
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        try {
            // Keyed by a hash of the whole URI, so an identical URI skips base64 and bitmap
            // decoding.
            final String key = HashUtils.hash(data);
            CachedImage image = getFromMemory(key);
            if (image != null) {
                return image;
            }
            // The header is everything before the first comma, and the payload is everything after
            // it. Input without a comma yields null.
            int separator = data.indexOf(',');
            if (separator < 0) {
                return null;
            }
            String dataType = data.substring(0, separator);
            String dataPart = data.substring(separator + 1);
            dataPart = dataPart.trim();
            byte[] bytes = decodeBase64(dataPart);
            // Only a gif MIME type keeps the raw bytes. Everything else, svg included, goes
            // through BitmapFactory.
            if (isGifType(dataType) && bytes != null) {
                image = CachedImage.of(bytes);
            } else {
                Bitmap bitmap = decodeBitmap(bytes);
                if (bitmap != null) {
                    image = CachedImage.of(bitmap);
                }
            }
            if (image != null) {
                putMemory(key, image);
            }
            return image;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decode and cache the image from the input source into the file system
     * 
     * @param src A remote file or local file url
     * @param dst A path whose extension selects JPEG or PNG output
     * @return the path of the saved file, or null if the source could not be decoded or written
     */
    public static String saveToFile(final String src, String dst) {
        // The output file is derived from src through CacheFiles.resolve, and dst only selects the
        // format. An existing file is returned without being rewritten.
        Bitmap bitmap = BitmapUtils.decode(src, 1);
        if (bitmap != null) {
            File file = CacheFiles.resolve(new File(src));
            if (file.exists()) {
                return file.getAbsolutePath();
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }

            boolean asJpeg = false;
            // Compared exactly against lowercase "jpg" and "jpeg". Any other extension is written
            // as PNG.
            String ext = UrlUtils.getExtension(dst);
            if (!StringUtils.isEmpty(ext)
                    && ("jpg".equals(ext) || "jpeg".equals(ext))) {
                asJpeg = true;
            }

            try (FileOutputStream fos = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                if (asJpeg) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                }
                bos.flush();
                bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
                // a partly written file would be returned as saved by later calls
                file.delete();
                return null;
            }

            return file.getAbsolutePath();
        }
        return null;
    }

    private static void putMemory(final String key, final CachedImage image) {
        memoryCache.put(key, image);
    }

    /**
     * Needs at least 6 bytes, but only the first three are matched against "GIF".
     */
    public static boolean isGif(byte[] data) {
        if (data != null && data.length >= 6) {
            String header = "";
            for (int i = 0; i < 6; i++) {
                header += (char) data[i];
            }
            if (header.startsWith("GIF")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 解码Base64
     * 
     * @param contents Base64 text
     * @return the decoded bytes, or null on failure
     */
    public static byte[] decodeBase64(final String contents) {
        try {
            return Base64Codec.decode(contents, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isGifMime(String mime) {
        return "gif".equals(getExtension(mime));
    }

    public static String getExtension(String path) {
        return PathUtils.getExtension(path);
    }

    // 通过DataUri方式解码并且以string形式传入的类型
    private static boolean isGifType(String dataType) {
        return parseContentType(dataType) == 8;
    }

    // 8 for gif, 4 for svg, 51 otherwise
    private static int parseContentType(String dataType) {
        if (StringUtils.isEmpty(dataType)) {
            return 51;
        }
        String[] strs = dataType.split(";");
        if (strs.length < 2) {
            return 51;
        }
        strs = strs[0].split(":");
        if (strs.length < 2) {
            return 51;
        }
        String mime = strs[1];
        if (mime == null) {
            return 51;
        }
        if (mime.contains("gif")) {
            return 8;
        } else if (mime.contains("svg")) {
            return 4;
        }
        return 51;
    }

    private static CachedImage getFromMemory(final String key) {
        return memoryCache.get(key);
    }

}
