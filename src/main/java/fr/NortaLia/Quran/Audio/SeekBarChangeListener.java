package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	final Audio25660 owner;
	
	SeekBarChangeListener(Audio25660 audio) {
		owner = audio;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic setProgress calls, such as those from the progress updater, have fromUser
		// false and never seek.
		if (fromUser && owner.audioService != null) {
			// Seeks only when isPlayingPlaylist(); the time label follows the drag either way.
			if (owner.isPlayingPlaylist()) owner.audioService.a(progress);
			String positionStr = Audio25660.access$3000(progress);
			Audio25660.access$5600(owner, positionStr);
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
