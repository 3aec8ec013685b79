/*
 * Updates Audio27295's seek bar and time label from the service's playback position and reposts
 * progressUpdater a second later while playback continues. It does nothing without a service.
 */
package fr.NortaLia.Quran.Audio;

final class ProgressUpdater22 implements Runnable {
    final Audio27295 activity;

    ProgressUpdater22(Audio27295 a) { activity = a; }

    @Override
    public final void run() {
        if (activity.audioService == null) {
            return;
        }

        if (activity.seekBar != null) {
            int currentPos = activity.audioService.getPosition();

            // A position of -1 still goes to the seek bar as is, but the label shows 0:00 instead
            // of a formatted time.
            if (currentPos != -1) {
                activity.seekBar.setProgress(currentPos);
                activity.setCurrentTime(TimeFormatter.format(currentPos));
            }
            else {
                activity.seekBar.setProgress(currentPos);
                activity.setCurrentTime("0:00");
            }

            // Once playback stops, the loop ends until progressUpdater is posted again.
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.progressUpdater, 1000);
            }
        }
        else {
            Audio27295.getContinuousPlay();
        }
    }
}
