/*
 * Copies the audio service's playback position into the seek bar and the current-time label. While
 * the service reports that it is playing, it posts itself on the seek bar again one second later.
 */
package fr.NortaLia.Quran.Audio;

final class Audio28211ProgressUpdater implements Runnable {
	
	final Audio28211 activity;
	
	Audio28211ProgressUpdater(final Audio28211 activity) {
		this.activity = activity;
	}
	
	/**
	 * Reschedules itself every second only while playing. Once playback stops, it must be posted
	 * again to resume.
	 */
	@Override
	public final void run() {
		// Until the audio service is bound, nothing is updated and nothing is rescheduled.
		if (activity.audioService == null) {
			return;
		}
		
		if (activity.seekBar == null) {
			Audio28211.getContinuousPlay();
			return;
		}
		
		final int pos = activity.audioService.getPosition();
		
		// A position of -1 shows 0:00 instead of a formatted time.
		if (pos != -1) {
			activity.seekBar.setProgress(pos);
			activity.setCurrentTimeText(TimeFormatter.format(pos));
		} else {
			activity.seekBar.setProgress(pos);
			activity.setCurrentTimeText("0:00");
		}
		
		if (activity.audioService.isPlaying()) {
			activity.seekBar.postDelayed(activity.seekBarUpdater, 1000L);
		}
	}
}
