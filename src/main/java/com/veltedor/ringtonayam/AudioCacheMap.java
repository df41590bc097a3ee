/*
 * Holds one CacheItem per URL. Every setter goes through the private item lookup, which creates
 * entries lazily, while the getters read without creating anything. Only status changes reach the
 * optional listener; the progress, path and downloaded setters update without notice.
 * writeToParcel and CREATOR must keep the same field order, and generateFilePath derives each file
 * path from the URL.
 */
package com.veltedor.ringtonayam;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The in-memory audio cache, keyed by URL. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable extra; the listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private, so other classes in this package can read the entries directly.
     */
    final HashMap<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /** The entry of the URL, created when it has none. */
    private CacheItem item(String fromUrl) {
        CacheItem item = items.get(fromUrl);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUrl, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUrl) {
        // An unknown URL gets CacheItem.empty() and is not added, so reads such as isCached or
        // getStatus never grow the map.
        return contains(fromUrl) ? items.get(fromUrl) : CacheItem.empty();
    }

    /**
     * The folder "audio_cache" in the app's cache folder, which the system names in java.io.tmpdir
     * when it starts the app.
     */
    @Override
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUrl, int percent) {
        item(fromUrl).percent = percent;
    }

    @Override
    public void setProgressStatus(String fromUrl, int percent, CacheItem.CacheStatus status) {
        // The percent is set before setStatus, so a listener told of the new status already sees
        // the new progress in the map.
        item(fromUrl).percent = percent;
        setStatus(fromUrl, status);
    }

    @Override
    public void setStatus(String fromUrl, CacheItem.CacheStatus status) {
        item(fromUrl).status = status;
        if (listener != null) {
            listener.onStatusChanged(fromUrl, status);
        }
    }

    @Override
    public void setFilePath(String fromUrl, String filePath) {
        item(fromUrl).filePath = filePath;
    }

    @Override
    public void setDownloaded(String fromUrl, boolean downloaded) {
        item(fromUrl).downloaded = downloaded;
    }

    @Override
    public boolean contains(String fromUrl) {
        return items.containsKey(fromUrl);
    }

    @Override
    public boolean isCached(String fromUrl) {
        return getItem(fromUrl).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String fromUrl) {
        return getItem(fromUrl).status;
    }

    @Override
    public String getFilePath(String fromUrl) {
        return getItem(fromUrl).filePath;
    }

    /** The last segment of the URL's path. */
    @Override
    public String getDisplayName(String fromUrl) {
        String name = Uri.parse(fromUrl).getLastPathSegment();
        // When the URL has no path segment, such as a bare host, the whole URL is used instead.
        return name != null ? name : fromUrl;
    }

    /** The URL's hash keeps two URLs apart; the display name keeps the file's extension. */
    @Override
    public String generateFilePath(String fromUrl) {
        String name = Integer.toHexString(fromUrl.hashCode()) + "_" + getDisplayName(fromUrl).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each entry is written as URL, status name, downloaded as 1 or 0, file path and percent,
        // and createFromParcel must read them back in exactly this order.
        out.writeInt(items.size());
        for (String fromUrl : items.keySet()) {
            CacheItem item = items.get(fromUrl);
            out.writeString(fromUrl);
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.filePath);
            out.writeInt(item.percent);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                // Fields are set directly instead of through the setters, so no listener is
                // called; the new map has none in any case.
                CacheItem item = map.item(in.readString());
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.filePath = in.readString();
                item.percent = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
