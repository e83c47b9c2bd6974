/*
 * Immutable settings for one ImageQueue fetch, built only through create; ImageQueue reads the
 * public fields directly.
 */
package com.app.image;

public class QueueRequest {

    public final String url;

    /** A download already kept answers the request. */
    public final boolean useCache;

    /** How often the download is tried again when no answer came. */
    public final int retries;

    /** The folder the download goes to, "" for the queue's own. */
    public final String saveDir;

    private QueueRequest(String url, boolean useCache, int retries, String saveDir) {
        this.url = url;
        this.useCache = useCache;
        this.retries = retries;
        // A null saveDir works like "", because fileFor tests it with StringUtils.isEmpty.
        this.saveDir = saveDir;
    }

    public static QueueRequest create(String url, boolean useCache, int retries, String saveDir) {
        return new QueueRequest(url, useCache, retries, saveDir);
    }
}
