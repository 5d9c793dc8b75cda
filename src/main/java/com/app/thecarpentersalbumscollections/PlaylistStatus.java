/*
 * Since only the name is stored, a renamed constant no longer matches a value saved under its old
 * name.
 */
package com.app.thecarpentersalbumscollections;

/**
 * What a playlist manager is doing or last did; stored by name in its preferences.
 */
public enum PlaylistStatus
{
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
