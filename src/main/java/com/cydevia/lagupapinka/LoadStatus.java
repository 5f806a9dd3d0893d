/*
 * Lists the states a playlist passes through while loading, expanding and saving; each phase has
 * its own error state, and loading and expanding also have a cancelled state.
 */
package com.cydevia.lagupapinka;

/**
 * The playlist manager's states. Their names are persisted, so renaming one breaks readStatus.
 */
public enum LoadStatus {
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
