/*
 * Enumerates a playlist manager's states, grouped by loading, expanding and saving, plus UNKNOWN,
 * which belongs to none of those groups.
 */
package com.ValraDex.SouratAlBaqara;

/**
 * What a playlist manager last did. The names are stored in shared preferences and sent in
 * broadcasts, so they must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
