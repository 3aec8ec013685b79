/*
 * Updates Audio27282's seek bar and time label from the service's playback position, and reposts
 * activity.seekUpdater a second later while the service is playing. It does nothing without a
 * service.
 */
package fr.NortaLia.Quran.Audio;

final class ProgressUpdater4 implements Runnable {
    final Audio27282 activity;

    ProgressUpdater4(Audio27282 a) { activity = a; }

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

            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.seekUpdater, 1000);
            }
        }
        else {
            Audio27282.getContinuousPlay();
        }
    }
}
