/*
 * Runnable that copies Audio25661's playback position from its audio service into the seek bar and
 * the current-time label.
 */
package fr.NortaLia.Quran.Audio;

final class Audio25661ProgressUpdater implements Runnable {
	final Audio25661 owner;
	
	Audio25661ProgressUpdater(Audio25661 audio) {
		owner = audio;
	}
	
	@Override
	public void run() {
		// With no service or no seek bar the runnable does nothing, including reposting itself, so
		// the update cycle stops until it is posted again.
		if (owner.audioService != null && owner.seekBar != null) {
			int progress = owner.audioService.getPosition();
			
			// A position of -1 is shown as "0:00".
			if (progress != -1) {
				owner.seekBar.setProgress(progress);
				owner.setCurrentTime(TimeFormatter.format(progress));
			} else {
				owner.seekBar.setProgress(progress);
				owner.setCurrentTime("0:00");
			}
			
			// Reposts itself each second only while playing, so updates stop with the player.
			if (owner.audioService.isPlaying()) {
				owner.seekBar.postDelayed(owner.progressUpdater, 1000L);
			}
		}
	}
}
