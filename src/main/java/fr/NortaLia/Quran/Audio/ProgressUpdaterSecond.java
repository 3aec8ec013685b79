/*
 * Updates the seek bar and current-time text from the service position, formatted by
 * TimeFormatter. As long as the service reports playing, it posts mProgressUpdater again after
 * 1000 ms, so polling stops once playback does.
 */
package fr.NortaLia.Quran.Audio;

final class ProgressUpdaterSecond
        implements Runnable {
    ProgressUpdaterSecond(Audio26905 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.mAudioService != null) {
            if (audio.mSeekBar != null) {
                int position = audio.mAudioService.getPosition();
                // -1 still goes to setProgress, but the text falls back to "0:00".
                if (position != -1) {
                    audio.mSeekBar.setProgress(position);
                    audio.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    audio.mSeekBar.setProgress(position);
                    audio.setCurrentTimeText("0:00");
                }
            } else {
                Audio26905.getContinuousPlay();
                return;
            }
            if (audio.mAudioService.isPlaying()) {
                audio.mSeekBar.postDelayed(audio.mProgressUpdater, 1000L);
            }
        }
    }

    final Audio26905 audio;
}
