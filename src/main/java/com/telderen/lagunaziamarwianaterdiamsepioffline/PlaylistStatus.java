package com.telderen.lagunaziamarwianaterdiamsepioffline;

/**
 * Status of a PlaylistManager job, stored by name under "STATUS" in the manager's preferences.
 */
public enum PlaylistStatus {
    /**
     * Statuses are stored by name, so renaming or removing a constant breaks the stored statuses.
     */
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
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
