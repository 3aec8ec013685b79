/*
 * Holds the AudioService a ResetPlaybackRunnable acts on, fixed at construction.
 */
package fr.NortaLia.Quran.Audio;

/**
 * The service a ResetPlaybackRunnable brings in line with the playlist a screen handed it.
 */
final class PlaybackHost {
	
	final AudioService player;
	
	PlaybackHost(AudioService player)
	{
		this.player = player;
	}
}
