/*
 * Fetches images into local files. A request first goes through fetch(QueueRequest), which answers
 * a local source directly and a remote url from its kept file. Only when that gives null does a
 * FileRequest go to the shared RequestQueue, which writes the body under the url's hashed name and
 * delivers the path. A cached answer is posted to the handler rather than called inside fetch.
 * trim keeps the queue's folder within maxSize, oldest modification time first, after every
 * download and every setMaxSize.
 */
package com.app.image;

import android.os.Handler;

import com.app.util.HashUtils;
import com.app.util.StringUtils;
import com.app.util.UriUtils;
import com.uzmap.pkg.lib.net.DefaultRetryPolicy;
import com.uzmap.pkg.lib.net.NetworkResponse;
import com.uzmap.pkg.lib.net.Request;
import com.uzmap.pkg.lib.net.RequestError;
import com.uzmap.pkg.lib.net.RequestQueue;
import com.uzmap.pkg.lib.net.Response;
import com.uzmap.pkg.lib.net.error.ParseError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Downloads urls into files under one folder, which keeps at most maxSize bytes.
 */
class ImageQueue {

    /**
     * The queue's own callback, where cached=true means a kept file answered and cached=false
     * means a fresh download.
     */
    interface Callback {

        public void onResponse(Result result, boolean cached);

        public void onErrorResponse(RequestError error);

    }

    static class Result {

        private final ImageResult result;

        Result(ImageResult result) {
            this.result = result;
        }

        public ImageResult getResult() {
            return result;
        }
    }

    private final RequestQueue requestQueue;
    private final Handler handler;
    private final File dir;
    /**
     * Long.MAX_VALUE means nothing is trimmed until setMaxSize is called.
     */
    private long maxSize = Long.MAX_VALUE;

    ImageQueue(RequestQueue requestQueue, Handler handler, File dir) {
        this.requestQueue = requestQueue;
        this.handler = handler;
        this.dir = dir;
    }

    private File fileFor(QueueRequest request) {
        // A null or empty saveDir uses the queue's folder. In either case the file name is the
        // url's MD5 hex, so the same url always maps to the same file.
        File folder = StringUtils.isEmpty(request.saveDir) ? dir : new File(request.saveDir);
        return new File(folder, HashUtils.hash(request.url));
    }

    /**
     * Answers without the network: a local source as it is, a url already downloaded when
     * useCache, else null.
     */
    ImageResult fetch(QueueRequest request) {
        if (StringUtils.isEmpty(request.url)) {
            return null;
        }
        if (!UriUtils.isRemoteUrl(request.url)) {
            return new ImageResult(request.url);
        }
        File file = fileFor(request);
        // With useCache false a kept file is ignored, so the async fetch downloads again over the
        // same file.
        return request.useCache && file.isFile() ? new ImageResult(file.getAbsolutePath()) : null;
    }

    /**
     * What fetch(request) answers comes with cached=true on the handler; else the url is
     * downloaded through the request queue and comes with cached=false, or as an error.
     */
    void fetch(QueueRequest request, final Callback callback) {
        final ImageResult kept = fetch(request);
        if (kept != null) {
            // The callback runs on the handler's thread instead of the caller's, with cached set
            // to true.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(new Result(kept), true);
                }
            });
            return;
        }
        // Only an http or https url without a usable kept file reaches the network.
        requestQueue.add(new FileRequest(request, fileFor(request), callback));
    }

    /**
     * Set the max size of the folder, and trims it to that size
     *
     * @param max the most bytes the folder keeps
     */
    void setMaxSize(long max) {
        maxSize = max;
        // Trimming at once means a lowered limit frees space immediately, not only at the next
        // download.
        trim();
    }

    /** Deletes the oldest files while the folder holds more than maxSize bytes. */
    private synchronized void trim() {
        // listFiles gives null when the folder doesn't exist yet, for instance before the first
        // download.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        // For example, take files of 300, 200 and 100 bytes, oldest first, with maxSize 250: the
        // total is 600, deleting the 300 leaves 300, deleting the 200 leaves 100, and the loop
        // stops with the newest file kept.
        for (int i = 0; i < files.length && total > maxSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    /**
     * Saves the response body straight to the target file and answers with its path; failures
     * reach the callback's onErrorResponse.
     */
    private class FileRequest extends Request<ImageResult> {

        private final File file;
        private final Callback callback;

        FileRequest(QueueRequest request, File file, Callback callback) {
            super(0, request.url, callback::onErrorResponse);
            // request.retries sets how many more tries the retry policy allows after the first.
            setRetryPolicy(new DefaultRetryPolicy(10000, request.retries, 1f));
            this.file = file;
            this.callback = callback;
        }

        @Override
        public String getCacheKey() {
            // the queue's Cache keeps no files: each download is written here
            return "file:" + getUrl();
        }

        @Override
        protected Response<ImageResult> parseNetworkResponse(NetworkResponse response) {
            // Writing to a .tmp file and then renaming means the target exists only once complete,
            // so fetch's isFile check never takes a half-written download as kept.
            File tmp = new File(file.getPath() + ".tmp");
            // Creates the queue's folder or the saveDir on first use. The result isn't checked,
            // since an existing folder also returns false.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(response.data);
            } catch (IOException e) {
                return Response.error(new ParseError(e));
            }
            // A failed rename is reported the same way as a write failure, as a ParseError.
            if (!tmp.renameTo(file)) {
                return Response.error(new ParseError(new IOException("cannot write " + file)));
            }
            // The file just written is the newest, so trimming deletes it only after every older
            // file.
            trim();
            return Response.success(new ImageResult(file.getAbsolutePath()), null);
        }

        @Override
        protected void deliverResponse(ImageResult response) {
            // A network answer always comes with cached=false, so the caller knows the file was
            // just downloaded.
            callback.onResponse(new Result(response), false);
        }
    }
}
