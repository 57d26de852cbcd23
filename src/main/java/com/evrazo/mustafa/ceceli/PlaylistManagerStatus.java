package com.evrazo.mustafa.ceceli;

/**
 * What the playlist manager is doing, or how its last request ended.
 */
enum PlaylistManagerStatus {
    /**
     * UNKNOWN before any request; the rest are grouped by loading, expanding and saving.
     */
    UNKNOWN,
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
