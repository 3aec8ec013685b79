package fr.NortaLia.Quran.Audio;

/**
 * Order in which the tracks of a playlist are played.
 */
public enum PlaylistMode {
	/** The order of the playlist's source. */
	SEQUENTIAL,
	/** A random order, see {@link Playlist#shuffle()}. */
	SHUFFLE
}
