/*
 * Moves the seek bar and time label to the player position and posts owner.progressUpdater again
 * after one second while the player is playing.
 */
package fr.NortaLia.Quran.Audio;

final class Audio25664ProgressUpdateRunnable implements Runnable {
    final Audio25664 owner;

    Audio25664ProgressUpdateRunnable(Audio25664 audio) {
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
                Audio25664.showCurrentTime(owner, Audio25664.formatTime(i));
            } else {
                owner.seekBar.setProgress(i);
                Audio25664.showCurrentTime(owner, "0:00");
            }
            // Once the player stops playing, nothing is posted, so updates end until
            // progressUpdater is posted again.
            if (owner.audioService.isPlaying()) {
                owner.seekBar.postDelayed(owner.progressUpdater, 1000L);
                return;
            }
        } else {
            Audio25664.getContinuousPlay();
        }
    }
}
