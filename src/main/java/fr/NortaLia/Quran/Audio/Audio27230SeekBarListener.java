/*
 * Seek bar listener for Audio27230 that turns user drags into seeks on the owner's audioService
 * and keeps the current-time label in step with the thumb. Touch start and stop need no action, so
 * only onProgressChanged does any work.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class Audio27230SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio27230 owner;

	Audio27230SeekBarListener(Audio27230 audio) {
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
			// The label gets the same raw progress value that seekTo received, formatted by
			// TimeFormatter.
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
