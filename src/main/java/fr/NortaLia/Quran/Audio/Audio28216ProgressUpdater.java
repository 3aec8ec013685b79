/*
 * Refreshes the progress bar and the current time from the player's position. While playing, it
 * reposts audio.progressUpdater on the bar every 1000 ms, so the updates stop on their own after
 * playback ends. A position of -1 shows 0:00.
 */
package fr.NortaLia.Quran.Audio;

final class Audio28216ProgressUpdater implements Runnable {
	
	final Audio28216 audio;
	
	Audio28216ProgressUpdater(final Audio28216 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Returning here, or when there is no progress bar, also ends the repost chain.
		if (audio.audioService == null) {
			return;
		}
		
		if (audio.progressBar == null) {
			Audio28216.getContinuousPlay();
			return;
		}
		
		final int pos = audio.audioService.getPosition();
		
		if (pos != -1) {
			audio.progressBar.setProgress(pos);
			audio.setCurrentTime(TimeFormatter.format(pos));
		} else {
			audio.progressBar.setProgress(pos);
			audio.setCurrentTime("0:00");
		}
		
		if (audio.audioService.isPlaying()) {
			audio.progressBar.postDelayed(audio.progressUpdater, 1000L);
		}
	}
}
