/*
 * Reacts only to user-driven seek bar changes while a service exists. It seeks the service when
 * this screen's playlist is playing and updates the time text either way. Touch start and stop do
 * nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class SeekBarListener3
        implements SeekBar.OnSeekBarChangeListener {
    SeekBarListener3(Audio26694 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            // Dragging while another playlist plays changes only the shown time, not the playback
            // position.
            if (audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTimeText(Audio26694.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    final Audio26694 audio;
}
