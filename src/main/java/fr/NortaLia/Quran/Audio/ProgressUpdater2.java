/*
 * Refreshes the seek bar periodically: each run copies the service position to the bar and the
 * time label, and while playing it reposts seekBarUpdater one second later. Once playback stops,
 * the chain ends until something posts it again.
 */
package fr.NortaLia.Quran.Audio;

final class ProgressUpdater2 implements Runnable
{

	ProgressUpdater2(Audio25657 activity1)
	{
		activity = activity1;
	}

	@Override
	public final void run()
	{
		if(activity.audioService != null) {
			if(activity.seekBar != null) {
				int position = activity.audioService.getPosition();
				if(position != -1) {
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				} else {
					// A position of -1 goes to the bar unchanged, while the label shows 0:00.
					activity.seekBar.setProgress(position);
					activity.setCurrentTime("0:00");
				}
				if(activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.seekBarUpdater, 1000L);
				}
			} else {
				Audio25657.getContinuousPlay();
			}
		}
	}

	final Audio25657 activity;
}
