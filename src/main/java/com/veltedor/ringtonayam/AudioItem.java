/*
 * Describes one playlist track and whether it can be cached, shown with its URI or played live,
 * all decided by its SourceType. Tracks count as the same when their uri strings match. The
 * Parcelable code writes and reads the seven fields in one fixed order, with source sent by its
 * name.
 */
package com.veltedor.ringtonayam;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the entry of the files array: an asset path relative to
 * Playlist.folder, a device path or a URL; it is also the cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * Only STREAM counts as live. AudioService copies that flag into AudioPlayer.live, which turns
     * off seeking.
     */
    public enum SourceType {
        ASSET, FILE, DOWNLOAD, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * Shared instance with a null uri, so isSameAs is false for it against any item.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, SourceType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public SourceType source;

    public AudioItem(String uri, String title, String description, SourceType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == SourceType.ASSET;
    }

    public boolean isCacheable() {
        return source == SourceType.DOWNLOAD;
    }

    public boolean showsUri() {
        return source == SourceType.DOWNLOAD || source == SourceType.STREAM;
    }

    /**
     * Identity rests on uri alone and ignores every other field. A null uri never matches, not
     * even another null uri.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * Two nulls count as the same; a null and a non-null never do.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill uri, title and
            // description in order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws when the name matches no constant, so the constant names must stay as
            // written.
            item.source = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
