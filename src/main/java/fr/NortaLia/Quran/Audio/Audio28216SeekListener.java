/*
 * Applies seek bar changes to playback, but only when they come from the user, so progress set
 * from code never seeks back. The player seeks only while isPlayingPlaylist is true, and the time
 * text follows the bar either way. Nothing happens while audioService is null.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class Audio28216SeekListener implements SeekBar.OnSeekBarChangeListener {
	
	final Audio28216 audio;
	
	Audio28216SeekListener(final Audio28216 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}
			
			audio.setCurrentTime(TimeFormatter.format(progress));
		}
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
