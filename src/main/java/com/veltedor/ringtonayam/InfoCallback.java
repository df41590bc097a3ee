package com.veltedor.ringtonayam;

/**
 * Tag result of AssetTrackInfoTask and FileFetchTask.
 */
public interface InfoCallback {
    /** The tags, or null when no tags could be read. */
    void onInfo(TrackInfo info);
}
