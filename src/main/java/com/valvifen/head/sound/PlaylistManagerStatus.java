package com.valvifen.head.sound;

/**
 * The state of the playlist manager's last load, expand or save.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    /**
     * LOADING, EXPANDING and SAVING mark work under way; the rest are outcomes.
     */
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
