/*
 * Names the stages of the shared playlist, loading, expanding and saving, each with its possible
 * outcomes.
 */
package com.belvevia.christmassonginstrumental;

/**
 * The state of the shared playlist, as Audio103988_PlaylistManager stores it in preferences by
 * name.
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
