/*
 * Copies the playback position into the seek bar and time label, then reposts seekUpdater on the
 * seek bar one second later while playing. Without a service nothing happens, and nothing is
 * rescheduled.
 */
package fr.NortaLia.Quran.Audio;

final class ProgressUpdateRunnable4 implements Runnable {
	final Audio25673 audio;

	ProgressUpdateRunnable4(Audio25673 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int position = audio.audioService.getPosition();
				// A position of -1 still goes to the seek bar unchanged, but the label shows 0:00
				// instead of formatting it.
				if (position != -1) {
					audio.seekBar.setProgress(position);
					String timeText = TimeFormatter
							.format(position);
					audio.setCurrentTimeText(timeText);
				} else {
					audio.seekBar.setProgress(position);
					audio.setCurrentTimeText("0:00");
				}
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
				}
			} else {
				Audio25673.getContinuousPlay();
			}
		}
	}
}
