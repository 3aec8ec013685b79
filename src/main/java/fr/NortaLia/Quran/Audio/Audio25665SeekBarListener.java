/*
 * Seek bar listener for Audio25665 that turns user drags into seeks on its audio service and keeps
 * the current-time label in step; touch start and stop are ignored.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class Audio25665SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio25665 owner;

	Audio25665SeekBarListener(Audio25665 audio) {
		owner = audio;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags act here; progress set from code never seeks.
		if (fromUser && owner.audioService != null) {
			// Seeks only when isPlayingPlaylist(); the time label follows the drag either way.
			if (owner.isPlayingPlaylist()) {
				owner.audioService.seekTo(progress);
			}
			// The label is written even when no seek is made, so it can differ from the actual
			// play position.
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
