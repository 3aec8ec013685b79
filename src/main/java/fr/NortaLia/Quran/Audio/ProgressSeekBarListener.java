/*
 * Seeks the playback service while the user drags the seek bar and updates the time label. Changes
 * made from code are ignored.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class ProgressSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio25671 audio;

	ProgressSeekBarListener(Audio25671 ad)
	{
		this.audio = ad;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if(fromUser)
		{
			if(audio.audioService != null)
			{
				// The label follows the drag even when another playlist is playing, but the
				// position only moves when this one is.
				if(audio.isPlayingPlaylist())
				{
					audio.audioService.seekTo(progress);
				}
				
				audio.setCurrentTime(TimeFormatter.format(progress));
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
