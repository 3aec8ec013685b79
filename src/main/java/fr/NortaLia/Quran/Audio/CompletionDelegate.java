/*
 * Completion callback that AudioPlayer attaches to the native player: it moves the owner to
 * PLAYBACK_COMPLETED first, then forwards the event to the owner's completionListener when one is
 * set.
 */
package fr.NortaLia.Quran.Audio;

import android.media.MediaPlayer;

final class CompletionDelegate implements MediaPlayer.OnCompletionListener {
	
	final AudioPlayer owner;
	
	CompletionDelegate(AudioPlayer owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Updates the state when playback completes.
	 */
	@Override
	public final void onCompletion(MediaPlayer player) 
	{
		// Update internal state representation:
		this.owner.setState(PlayerState2.PLAYBACK_COMPLETED);
		if (this.owner.completionListener != null)
			this.owner.completionListener.onCompletion(player);
	}
}
