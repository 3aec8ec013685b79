/*
 * Releases one MediaPlayer when run, then drops its reference so that a second run does nothing;
 * AudioPlayer starts it on a new thread.
 */
package fr.NortaLia.Quran.Audio;

import android.media.MediaPlayer;

final class PlayerReleaser implements Runnable {
	
	private MediaPlayer player;
	
	PlayerReleaser(MediaPlayer player)
	{
		this.player = player;
	}
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	public final void run()
	{
		if (this.player != null)
		{
			this.player.release();
			this.player = null;
		}
	}
}
