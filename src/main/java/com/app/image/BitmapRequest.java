package com.app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.uzmap.pkg.lib.net.DefaultRetryPolicy;
import com.uzmap.pkg.lib.net.NetLog;
import com.uzmap.pkg.lib.net.NetworkResponse;
import com.uzmap.pkg.lib.net.Request;
import com.uzmap.pkg.lib.net.RequestError;
import com.uzmap.pkg.lib.net.Response;
import com.uzmap.pkg.lib.net.error.ParseError;
import com.uzmap.pkg.lib.net.error.RequestHeaderError;
import com.uzmap.pkg.lib.net.http.HttpHeaders;
import com.uzmap.pkg.lib.net.tools.HeaderParser;

import java.util.Map;

class BitmapRequest extends Request<CachedImage> {

    private final Response.Listener<CachedImage> listener;

    private final ImageRequest request;

    private HttpHeaders headers;

    BitmapRequest(String url, Response.Listener<CachedImage> listener, ImageRequest req,
            Response.ErrorListener errorListener) {
        super(0, url, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2f));
        this.listener = listener;
        this.request = req;
        // default headers for bitmap request
        this.headers = HttpHeaders.defaults();
    }

    /**
     * Largest power of two not above the smaller side ratio. For example, 1000x800 to 300x300
     * gives ratios 3.33 and 2.67, so the result is 2. The result is 1 when the source is not
     * larger than the target.
     */
    private static int computeSampleSize(
            int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        float n = 1.0f;
        double sampleSize = Math.min((double) srcWidth / dstWidth, (double) srcHeight / dstHeight);
        while ((2.0f * n) <= sampleSize) {
            n *= 2.0f;
        }
        return (int) n;
    }

    /**
     * Scales one side of a rectangle to fit aspect ratio.
     *
     * @param maxPrimary Maximum size of the primary dimension (i.e. width for max width), or zero to maintain aspect ratio
     *                   with secondary dimension
     * @param maxSecondary Maximum size of the secondary dimension, or zero to maintain aspect ratio with primary dimension
     * @param actualPrimary Actual size of the primary dimension
     * @param actualSecondary Actual size of the secondary dimension
     * @param scaleType The ScaleType used to calculate the needed image size.
     */
    private static int computeTargetSize(int maxPrimary, int maxSecondary,
                                         int actualPrimary, int actualSecondary, ImageView.ScaleType scaleType) {
        // If no dominant value at all, just return the actual.
        if ((maxPrimary == 0) && (maxSecondary == 0)) return actualPrimary;
        // If ScaleType.FIT_XY fill the whole rectangle, ignore ratio.
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            if (maxPrimary == 0) return actualPrimary;
            return maxPrimary;
        }
        // If primary is unspecified, scale primary to match secondary's scaling ratio.
        if (maxPrimary == 0) {
            // Primary scales by the secondary ratio. For example, maxSecondary 200,
            // actualSecondary 400 and actualPrimary 600 give 300.
            double ratio = (double) maxSecondary / actualSecondary;
            return (int) (actualPrimary * ratio);
        }
        if (maxSecondary == 0) return maxPrimary;
        // CENTER_CROP grows primary until the secondary side covers maxSecondary, and other types
        // shrink it until that side fits. For example, max 300x300 with actual 600x400 gives 450
        // with CENTER_CROP and 300 otherwise.
        double ratio = (double) actualSecondary / actualPrimary;
        int resized = maxPrimary;
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            if ((resized * ratio) < maxSecondary) {
                resized = (int) (maxSecondary / ratio);
            }
        } else {
            if ((resized * ratio) > maxSecondary) {
                resized = (int) (maxSecondary / ratio);
            }
        }
        return resized;
    }

    private Response<CachedImage> decodeNetworkResponse(NetworkResponse response) {
        final String mime = HeaderParser.parseMimeType(response.headers);
        final byte[] data = response.data;
        // GIFs, detected by MIME type or header bytes, are passed through as raw bytes rather than
        // decoded into a single bitmap.
        if (ImageUtils.isGifMime(mime) || ImageUtils.isGif(data)) {
            return wrapRawResponse(response);
        } else {
            Bitmap bitmap = null;
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            int maxWidth = request.maxWidth;
            int maxHeight = request.maxHeight;
            if (maxWidth == 0 && maxHeight == 0) {
                decodeOptions.inPreferredConfig = request.config;
                bitmap = BitmapFactory.decodeByteArray(
                        data, 0, data.length, decodeOptions);
            } else {
                // If we have to resize this image, first get the natural bounds.
                decodeOptions.inJustDecodeBounds = true;
                // This bounds-only pass allocates no pixels. It only fills outWidth and outHeight.
                BitmapFactory.decodeByteArray(
                        data, 0, data.length, decodeOptions);
                int actualWidth = decodeOptions.outWidth;
                int actualHeight = decodeOptions.outHeight;
                // Then compute the dimensions we would ideally like to decode to.
                int desiredWidth = computeTargetSize(
                        maxWidth, maxHeight, actualWidth, actualHeight, request.scaleType);
                int desiredHeight = computeTargetSize(
                        maxHeight, maxWidth, actualHeight, actualWidth, request.scaleType);
                // Decode to the nearest power of two scaling factor.
                decodeOptions.inJustDecodeBounds = false;
                // inSampleSize only divides by powers of two, so the decode can still exceed the
                // desired size. The rescale below trims it.
                decodeOptions.inSampleSize = computeSampleSize(
                        actualWidth, actualHeight, desiredWidth, desiredHeight);
                bitmap = BitmapFactory.decodeByteArray(
                        data, 0, data.length, decodeOptions);
                // If necessary, scale down to the maximal acceptable size.
                if (bitmap != null && (bitmap.getWidth() > desiredWidth ||
                        bitmap.getHeight() > desiredHeight)) {
                    Bitmap rescaled = Bitmap.createScaledBitmap(
                            bitmap, desiredWidth, desiredHeight, true);
                    // Reached only when the dimensions differ, so the rescaled bitmap is a new
                    // object and the original can be recycled.
                    bitmap.recycle();
                    bitmap = rescaled;
                }
            }
            if (bitmap != null) {
                return Response.success(
                        CachedImage.of(bitmap),
                        HeaderParser.parseCacheHeaders(response));
            } else {
                // Undecodable data becomes a ParseError instead of a null image.
                return Response.error(new ParseError(response));
            }
        }
    }

    private Response<CachedImage> wrapRawResponse(NetworkResponse response) {
        if (response.data != null) {
            return Response.success(
                    CachedImage.of(response.data),
                    HeaderParser.parseCacheHeaders(response));
        } else {
            return Response.error(new ParseError(response));
        }
    }

    protected void decodeResponse(CachedImage response) {
        listener.onResponse(response);
    }

    @Override
    public void deliverError(RequestError error) {
        super.deliverError(error);
        NetLog.d("deliverError", error);
    }

    @Override
    protected void deliverResponse(CachedImage response) {
        decodeResponse(response);
    }

    @Override
    public String getCacheKey() {
        // CacheManager reads the queue's disk cache with this same key, so getCached can find
        // entries this request stored.
        return CacheFactory.getCacheKey(request);
    }

    @Override
    public Map<String, String> getHeaders() throws RequestHeaderError {
        return headers;
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.LOW;
    }

    // Lock to synchronize image decoding.
    private static final Object decodeLock = new Object();

    @Override
    protected Response<CachedImage> parseNetworkResponse(
            NetworkResponse response) {
        NetLog.d(
                "parseNetworkResponse", response);
        // Serialize all decodes on a global lock.
        synchronized (decodeLock) {
            try {
                return decodeNetworkResponse(response);
            } catch (OutOfMemoryError e) {
                NetLog.e(
                        "Caught OOM for %d byte image, url=%s",
                        response.data.length, getUrl());
                return Response.error(new ParseError(e));
            }
        }
    }
}
