/*
 * Contract for the per-URL audio cache: lookups and per-field setters keyed by the URL string,
 * plus one StatusListener slot. Screens read status, progress and file path through it, and the
 * download flow writes them.
 */
package com.veltedor.ringtonayam;

/**
 * The audio cache: for each URL its status, progress, downloaded flag and the file it is stored in.
 */
public interface AudioCacheStore {

    /**
     * Gets the URL whose entry changed and the status it now has.
     */
    interface StatusListener {
        void onStatusChanged(String fromUrl, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String fromUrl);

    String getCacheDirectory();

    /** The listener is told of every setStatus and setProgressStatus; null detaches it. */
    void setListener(StatusListener listener);

    void setProgress(String fromUrl, int percent);

    void setProgressStatus(String fromUrl, int percent, CacheItem.CacheStatus status);

    void setStatus(String fromUrl, CacheItem.CacheStatus status);

    /**
     * The path stored here is what getFilePath returns; isCached also depends on setDownloaded.
     */
    void setFilePath(String fromUrl, String filePath);

    void setDownloaded(String fromUrl, boolean downloaded);

    boolean contains(String fromUrl);

    /** The URL has an entry and its file was downloaded. */
    boolean isCached(String fromUrl);

    CacheItem.CacheStatus getStatus(String fromUrl);

    /** Never null: "" when the URL has no file. */
    String getFilePath(String fromUrl);

    String getDisplayName(String fromUrl);

    /** A path inside getCacheDirectory() for the file of this URL. */
    String generateFilePath(String fromUrl);
}
