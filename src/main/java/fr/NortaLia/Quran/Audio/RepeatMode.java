package fr.NortaLia.Quran.Audio;

/**
 * What happens when a track ends (see {@link Playlist#advance(AdvanceMode)}).
 */
public enum RepeatMode {
	/** Go on to the next track and stop after the last one. */
	OFF,
	/** Play the same track again. */
	ONE_TRACK,
	/** Go on to the next track and start again at the first one after the last. */
	ALL_TRACKS
}
