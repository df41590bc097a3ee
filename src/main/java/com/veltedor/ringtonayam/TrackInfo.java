/*
 * Collects four MediaMetadataRetriever tags, turning each null tag into "", and keeps them only if
 * at least one is non-empty.
 */
package com.veltedor.ringtonayam;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a file; a tag the file lacks is "".
 */
public class TrackInfo {
    public String title, artist, album, year;

    /** The tags of the retriever's source, or null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The concatenation is empty only when all four tags are empty. For example, a file with
        // only the year "1999" still yields an info with three empty tags.
        return (info.title + info.artist + info.album + info.year).length() > 0 ? info : null;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
