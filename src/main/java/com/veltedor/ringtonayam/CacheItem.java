/*
 * Mutable record of one URL's cache state, with a shared default instance for URLs that have no
 * entry.
 */
package com.veltedor.ringtonayam;

/**
 * One entry of the audio cache map: the download and play state of one URL and the file it is
 * stored in.
 */
public class CacheItem {

    /** Sent by name() in the STATUS extra, so the constant names must stay as they are. */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;
    /**
     * Starts as "" rather than null, in line with getFilePath never returning null.
     */
    String filePath = "";
    int percent;

    public static CacheItem empty() {
        return EMPTY;
    }
}
