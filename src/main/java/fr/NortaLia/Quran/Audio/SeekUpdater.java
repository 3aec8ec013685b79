/*
 * Once posted it runs on the seek bar's UI thread; if the service or the seek bar is missing it
 * does nothing and schedules nothing.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Moves Audio25665's seek bar and time label to the service's position, and reposts itself every
 * second while the service plays.
 */
final class SeekUpdater implements Runnable {
	final Audio25665 owner;

	SeekUpdater(Audio25665 audio) {
		owner = audio;
	}

	@Override
	public void run() {
		if (owner.audioService != null && owner.seekBar != null) {
			int position = owner.audioService.getPosition();

			// A position of -1 is shown as "0:00".
			if (position != -1) {
				owner.seekBar.setProgress(position);
				owner.setCurrentTime(TimeFormatter.format(position));
			} else {
				owner.seekBar.setProgress(position);
				owner.setCurrentTime("0:00");
			}

			if (owner.audioService.isPlaying()) {
				// Reposts the object held in owner.seekUpdater rather than this one, so replacing
				// that field changes what runs next.
				owner.seekBar.postDelayed(owner.seekUpdater, 1000L);
			}
		}
	}
}
