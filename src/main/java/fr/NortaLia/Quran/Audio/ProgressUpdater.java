/*
 * Runnable that copies the service's playback position into the progress bar and time label. While
 * playback continues it reposts the screen's progressUpdater every second. A position of -1 still
 * goes to the bar, but the label shows "0:00". Rescheduling stops once the service is no longer
 * playing.
 */
package fr.NortaLia.Quran.Audio;

final class ProgressUpdater implements Runnable {
	final Audio25655 audio;

	ProgressUpdater(Audio25655 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (this.audio.audioService != null) {
			if (this.audio.progressBar != null) {
				final int position = this.audio.audioService.getPosition();
				if (position != -1) {
					this.audio.progressBar.setProgress(position);
					this.audio.setCurrentTime(TimeFormatter.format(position));
				} else {
					this.audio.progressBar.setProgress(position);
					this.audio.setCurrentTime("0:00");
				}
				if (this.audio.audioService.isPlaying()) {
					this.audio.progressBar.postDelayed(this.audio.progressUpdater, 1000L);
				}
			} else {
				Audio25655.getContinuousPlay();
			}
		}
	}
}
