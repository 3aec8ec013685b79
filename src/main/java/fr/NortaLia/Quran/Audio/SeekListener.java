/*
 * Turns user drags on Audio28171's seek bar into seeks on the audio service and keeps the time
 * label on the dragged position.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class SeekListener implements SeekBar.OnSeekBarChangeListener {
	
	final Audio28171 activity;
	
	SeekListener(final Audio28171 activity) {
		this.activity = activity;
	}
	
	/**
	 * Only user drags act. Calls that pass fromUser false are ignored. The time label follows the
	 * thumb even when seeking is not allowed.
	 */
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && activity.audioService != null) {
			if (activity.isPlayingPlaylist()) {
				// Progress goes unchanged to seekTo, so the bar's progress must be in the
				// service's position unit, the milliseconds that TimeFormatter.format takes.
				activity.audioService.seekTo(progress);
			}
			
			activity.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
