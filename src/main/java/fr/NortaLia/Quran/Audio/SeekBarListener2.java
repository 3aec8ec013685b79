/*
 * Turns user drags of the seek bar into seeks. Programmatic progress changes and changes with no
 * bound service are ignored. The label always shows the dragged time, but the service seeks only
 * while it plays this screen's playlist.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
	final Audio25672 audio;

	SeekBarListener2(Audio25672 audio) {
		this.audio = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}
			audio.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
