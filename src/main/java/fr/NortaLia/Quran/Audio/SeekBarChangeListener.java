/*
 * Follows user drags only. The time label shows the dragged position, and the service seeks there
 * when isPlayingPlaylist() holds.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	final Audio25660 owner;
	
	SeekBarChangeListener(Audio25660 audio) {
		owner = audio;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes set from code, such as setProgress from the progress updater, arrive with
		// fromUser false and are ignored.
		if (fromUser && owner.audioService != null) {
			if (owner.isPlayingPlaylist()) owner.audioService.seekTo(progress);
			String positionStr = TimeFormatter.format(progress);
			owner.setCurrentTime(positionStr);
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
