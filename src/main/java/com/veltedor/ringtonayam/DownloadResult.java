/*
 * Holds the numbers a stream server reports about itself, with one shared instance that stands for
 * no statistics.
 */
package com.veltedor.ringtonayam;

/**
 * Statistics of a live stream's server, read from its SHOUTCAST /7.html status page.
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    /** 0 when the stream is offline, anything else when it is online. */
    public int serverStatus;
    /**
     * Every count stays 0 until a parser fills it in.
     */
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String description = "";

    /** The one "no statistics" result; callers compare with ==. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song title the server sends, "" when none. */
    public String getDescription() {
        return description;
    }
}
