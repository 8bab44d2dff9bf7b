package com.mivorio.dev130378.app157209;

/** The status a PlaylistManager records for its last load, save or expand request */
public enum PlaylistStatus
{
	/**
	 * UNKNOWN is the only value outside the load, save and expand groups.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	SAVING, SAVED, ERROR_SAVING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
