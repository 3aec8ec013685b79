/*
 * Static playback settings with a private constructor, so the class is never instantiated;
 * getPlayerType does not read its context argument.
 */
package fr.NortaLia.Quran.Audio;

import android.content.Context;

/**
 * Playback settings of the screens.
 */
public final class PodcastPreferences {
	
	private PodcastPreferences()
	{
	}
	
	/**
	 * @return the kind of player the screens drive: AudioService streams every track, so this is
	 *         always PlayerType.STREAM
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
