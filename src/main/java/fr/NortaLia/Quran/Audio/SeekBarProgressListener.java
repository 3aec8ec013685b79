/*
 * Applies user drags of the seek bar for Audio25655. While the service is present the label
 * follows the dragged time, and a seek happens only when the activity is playing its playlist.
 * Progress set from code arrives with fromUser false, so it never seeks.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class SeekBarProgressListener
	implements SeekBar.OnSeekBarChangeListener
{

	SeekBarProgressListener(Audio25655 activity1)
	{
		activity = activity1;
	}

	@Override
	public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
	{
		if(fromUser && activity.audioService != null)
		{
			if(activity.isPlayingPlaylist())
				activity.audioService.seekTo(progress);
			activity.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekbar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekbar)
	{
	}

	final Audio25655 activity;
}
