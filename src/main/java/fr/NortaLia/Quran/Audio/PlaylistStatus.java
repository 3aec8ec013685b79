/*
 * These are the states a manager moves through: where it starts, what a load found, and the
 * running, cancelled, failed and done states of loading, expanding and saving.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Status of a playlist manager, stored by name in its SharedPreferences and sent by name in the
 * STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	/** A saved playlist was read and is young enough. */
	FRESH,
	/** A saved playlist was read but is older than the maximum age. */
	STALE,
	/** No saved playlist file. */
	NOT_FOUND,
	LOADING,
	CANCELLED_LOADING,
	ERROR_LOADING,
	EXPANDING,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	EXPANDED,
	SAVING,
	ERROR_SAVING,
	SAVED
}
