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
	public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
	{
		// Only user drags act here. Progress set from code arrives with flag false, so periodic
		// updates never cause a seek.
		if(flag && activity.audioService != null)
		{
			if(activity.isPlayingPlaylist())
				activity.audioService.seekTo(i);
			// The time label follows the thumb even when seeking is not allowed.
			activity.setCurrentTime(TimeFormatter.format(i));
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
