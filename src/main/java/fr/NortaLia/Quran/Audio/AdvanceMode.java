package fr.NortaLia.Quran.Audio;

/**
 * Why a playlist moves on to its next track (see {@link Playlist#advance(AdvanceMode)}).
 */
public enum AdvanceMode {
	/** The user asked for the next track: wraps to the first track after the last. */
	MANUAL,
	/** The current track ended: follows the playlist's {@link RepeatMode}. */
	AUTOMATIC
}
