/*
 * Names each stage and outcome of a playlist manager's load, expand and save jobs, with UNKNOWN
 * before any job.
 */
package com.meltevex.nocopyrightsounds;

/**
 * State of a playlist manager's last job. The names are stored in shared preferences and sent in
 * broadcasts, so they must not be renamed.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
