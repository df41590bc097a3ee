/*
 * Fixed cache settings read through static methods. Only enabled can change, and it is one
 * process-wide value.
 */
package com.veltedor.ringtonayam;

/**
 * The cache settings. The app has no settings screen for them, so they hold their defaults.
 */
public class CachePreferences {

    /**
     * Package-visible, so only code in this package can turn downloads off.
     */
    static boolean enabled = true;

    /** Downloads are allowed at all. */
    public static boolean isEnabled() {
        return enabled;
    }

    /** Downloaded files are kept between runs (a downloaded flag stays while its file exists). */
    public static boolean isKeepFilesEnabled() {
        return true;
    }

    /** QUEUED downloads are started again when the list is synced with the cache. */
    public static boolean isAutoQueueEnabled() {
        return false;
    }
}
