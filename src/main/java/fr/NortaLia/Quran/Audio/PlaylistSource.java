package fr.NortaLia.Quran.Audio;

/**
 * Where the tracks of a playlist come from.
 */
public enum PlaylistSource {
	/** The screen's track arrays, expanded by its playlist manager. */
	AUTOMATIC
}
