package fr.NortaLia.Quran.Audio;

final class ProgressUpdateRunnable implements Runnable {
	final Audio25660 owner;
	
	ProgressUpdateRunnable(Audio25660 audio) {
		owner = audio;
	}
	
	@Override
	public void run() {
		if (owner.audioService != null) {
			if (owner.seekBar != null) {
				int progress = owner.audioService.getPosition();
				
				// A position of -1 from getPosition() is shown as "0:00".
				if (progress != -1) {					
					owner.seekBar.setProgress(progress);
					String progressText = TimeFormatter.format(progress);
					owner.setCurrentTime(progressText);
				} else {
					owner.seekBar.setProgress(progress);
					owner.setCurrentTime("0:00");
				}
				
				// Reposts itself each second only while isPlaying() is true, so updates stop when it turns
				// false.
				if (owner.audioService.isPlaying()) {
					owner.seekBar.postDelayed(owner.progressUpdater, 1000L);
				}
			} else {
				Audio25660.isContinuousPlay();
			}
		}
	}
}
