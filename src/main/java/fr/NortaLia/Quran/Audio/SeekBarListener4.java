/*
 * Reacts only to user drags of the seek bar while a service is bound: the label always shows the
 * dragged time, but the service seeks only when isPlayingPlaylist is true.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class SeekBarListener4 implements SeekBar.OnSeekBarChangeListener {
    final Audio27282 activity;

    SeekBarListener4(Audio27282 a) { activity = a; }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }

            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    /**
     * Touch start and stop need no handling.
     */
    @Override public final void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public final void onStopTrackingTouch(SeekBar seekBar) {}
}
