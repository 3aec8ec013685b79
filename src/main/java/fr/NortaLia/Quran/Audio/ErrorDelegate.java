package fr.NortaLia.Quran.Audio;

import android.media.MediaPlayer;

final class ErrorDelegate implements MediaPlayer.OnErrorListener {
	
	final AudioPlayer owner;
	
	ErrorDelegate(AudioPlayer owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Switches the player to the error state and 
	 * forwards the error to the registered listener.
	 * 
	 * @see android.media.MediaPlayer#setOnErrorListener
	 */
	@Override
	public final boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		// Activate error state:
		this.owner.setState(PlayerState2.ERROR);
		// Returns false when no listener is set. MediaPlayer takes false as an unhandled error and
		// then calls its completion listener.
		return
			this.owner.errorListener != null ? 
			this.owner.errorListener.onError(mediaPlayer, what, extra) : 
			false; 
	}
}
