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
				int progress = owner.audioService.A();
				
				// A position of -1 from A() is shown as "0:00".
				if (progress != -1) {					
					owner.seekBar.setProgress(progress);
					String progressText = Audio25660.access$3000(progress);
					Audio25660.access$5600(owner, progressText);
				} else {
					owner.seekBar.setProgress(progress);
					Audio25660.access$5600(owner, "0:00");
				}
				
				// Reposts itself each second only while B() is true, so updates stop when it turns
				// false.
				if (owner.audioService.B()) {
					owner.seekBar.postDelayed(owner.progressUpdater, 1000L);
				}
			} else {
				Audio25660.access$3900();
			}
		}
	}
}
