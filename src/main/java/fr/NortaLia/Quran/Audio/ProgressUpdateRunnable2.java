/*
 * Moves the seek bar and time label to the player position and posts owner.progressUpdater again
 * after one second while the player is playing.
 */
package fr.NortaLia.Quran.Audio;

final class ProgressUpdateRunnable2 implements Runnable {
    final Audio25663 owner;

    ProgressUpdateRunnable2(Audio25663 audio) {
        owner = audio;
    }

    public final void run() {
        if (owner.audioService == null)
            return;
        if (owner.seekBar != null) {
            int i = owner.audioService.getPosition();
            // A position of -1 still reaches setProgress, but the label reads 0:00.
            if (i != -1) {
                owner.seekBar.setProgress(i);
                owner.setCurrentTime(TimeFormatter.format(i));
            } else {
                owner.seekBar.setProgress(i);
                owner.setCurrentTime("0:00");
            }
            if (owner.audioService.isPlaying()) {
                owner.seekBar.postDelayed(owner.progressUpdater, 1000L);
                return;
            }
        } else {
            // Without a seek bar it only calls getContinuousPlay and posts nothing further.
            Audio25663.getContinuousPlay();
        }
    }
}
