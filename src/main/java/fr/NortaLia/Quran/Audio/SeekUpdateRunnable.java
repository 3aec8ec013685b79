/*
 * Does for Audio31341 what SeekBarUpdater does for Audio28171. With a service and a seek bar, it
 * copies the playback position to the bar and the time label, then posts the activity's
 * seekUpdater again after 1000 ms while playing. The repost goes through the seek bar, so later
 * runs happen on the UI thread.
 */
package fr.NortaLia.Quran.Audio;

final class SeekUpdateRunnable implements Runnable
{
    final Audio31341 activity;
    
    SeekUpdateRunnable(final Audio31341 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                // The position, in milliseconds, serves both as the bar's progress and as the
                // formatted label.
                final int position = this.activity.audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the label shows 0:00 instead of
                // a formatted time.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime("0:00");
                }
                // Keep updating every second while playing
                if (this.activity.audioService.isPlaying()) {
                    // Once playback is no longer playing, no further update is posted from here.
                    this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
                }
            }
            else {
                // Without a seek bar, the playback state is refreshed and nothing is rescheduled.
                Audio31341.getContinuousPlay();
            }
        }
    }
}
