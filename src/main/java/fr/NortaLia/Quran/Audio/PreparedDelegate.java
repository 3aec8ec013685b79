package fr.NortaLia.Quran.Audio;

import android.media.MediaPlayer;

/**
 * Marks the owner PREPARED before forwarding, so the owner's listener already sees the new state.
 */
final class PreparedDelegate implements MediaPlayer.OnPreparedListener {
	
	final AudioPlayer owner;
	
	PreparedDelegate(AudioPlayer owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Updates the state once the player is prepared.
	 */
	@Override
	public final void onPrepared(MediaPlayer player)
	{
		// Update internal state representation:
		this.owner.setState(PlayerState2.PREPARED);
		if (this.owner.preparedListener != null) 
			this.owner.preparedListener.onPrepared(player);
	}
}
