/*
 * Listener for Audio25661's seek bar that turns user drags into seeks on the audio service and
 * keeps the current-time label in step with the drag; touch start and stop are ignored.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class Audio25661SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio25661 owner;
	
	Audio25661SeekBarListener(Audio25661 audio) {
		owner = audio;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic setProgress calls, such as those from the progress updater, have fromUser
		// false and never seek.
		if (fromUser && owner.audioService != null) {
			// Seeks only when isPlayingPlaylist(); the time label follows the drag either way.
			if (owner.isPlayingPlaylist()) owner.audioService.seekTo(progress);
			// Formatting the dragged progress with TimeFormatter keeps the label in the same form
			// the progress updater writes.
			owner.setCurrentTime(TimeFormatter.format(progress));
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
