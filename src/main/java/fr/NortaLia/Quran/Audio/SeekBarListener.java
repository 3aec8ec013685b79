package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class SeekBarListener
	implements SeekBar.OnSeekBarChangeListener
{

	SeekBarListener(Audio25657 audio)
	{
		activity = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
	{
		// Only user drags act here. Progress set from code arrives with fromUser false, so periodic
		// updates never cause a seek.
		if(fromUser && activity.audioService != null)
		{
			if(activity.isPlayingPlaylist())
				activity.audioService.seekTo(progress);
			// The time label follows the thumb even when seeking is not allowed.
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

	final Audio25657 activity;
}
