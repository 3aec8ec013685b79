/*
 * There is one failure kind per job: saving, loading and expanding a playlist.
 */
package fr.NortaLia.Quran.Audio;

/**
 * The failures of a playlist manager job; mirrors the ERROR_* part of {@link PlaylistStatus}.
 */
public enum PlaylistError {
	ERROR_SAVING,
	ERROR_LOADING,
	ERROR_EXPANDING
}
