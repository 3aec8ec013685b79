/*
 * Copies the player position into the activity's progress bar and time label. While the player is
 * playing it posts activity.progressUpdater again after 1000 ms, so updates stop once playback
 * does.
 */
package fr.NortaLia.Quran.Audio;

final class ProgressUpdateRunnable8 implements Runnable {
    final Audio28055 activity;
    
    ProgressUpdateRunnable8(Audio28055 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.playerService != null) {
            if (activity.progressBar != null) {
                int pos = activity.playerService.getPosition();
                // A position of -1 is still written to the bar, but the label shows 0:00 rather
                // than a formatted -1.
                if (pos != -1) {
                    activity.progressBar.setProgress(pos);
                    activity.setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    activity.progressBar.setProgress(pos);
                    activity.setCurrentTime("0:00");
                }
                
                if (activity.playerService.isPlaying()) {
                    // Start update cycle again.
                    activity.progressBar.postDelayed(activity.progressUpdater, 1000);
                }
            }
            else {
            	Audio28055.getContinuousPlay();
            }
        }
    }
}
