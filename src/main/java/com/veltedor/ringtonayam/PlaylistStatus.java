/*
 * Loading, expanding and saving states, each with its own error and cancellation value.
 */
package com.veltedor.ringtonayam;

/**
 * State of a screen's playlist manager, stored by name() under "STATUS" and sent as the STATUS
 * extra.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
