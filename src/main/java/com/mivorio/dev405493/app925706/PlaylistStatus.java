/*
 * Names each phase a playlist manager runs (loading, expanding, saving) together with how it can
 * end: done, failed or cancelled, plus UNKNOWN, STALE and NOT_FOUND.
 */
package com.mivorio.dev405493.app925706;

/**
 * What a playlist manager is doing, or how its last load, expansion or save ended. The managers
 * store the name in their preferences, so renaming a constant breaks stored values.
 */
public enum PlaylistStatus {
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
