/*
 * Copies the service's playback position to the seek bar and time text. While the service is
 * playing, it reposts seekUpdater after 1000 ms, so updates keep repeating only during playback.
 */
package fr.NortaLia.Quran.Audio;

final class ProgressUpdater3
        implements Runnable {
    ProgressUpdater3(Audio26694 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int position = audio.audioService.getPosition();
                // A position of -1 is still written to the bar, but the text shows "0:00" instead
                // of a formatted time.
                if (position != -1) {
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTimeText(Audio26694.formatTime(position));
                } else {
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTimeText("0:00");
                }
            } else {
                // With no seek bar, it returns before any reposting, which ends the update cycle.
                Audio26694.getContinuousPlay();
                return;
            }
            if (audio.audioService.isPlaying()) {
                audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
            }
        }
    }

    final Audio26694 audio;
}
