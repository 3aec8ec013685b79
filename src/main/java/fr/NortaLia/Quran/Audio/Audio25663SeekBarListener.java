/*
 * Turns user drags of the seek bar into a player seek, when the player is playing this playlist,
 * and into a time label update.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class Audio25663SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio25663 owner;

    Audio25663SeekBarListener(Audio25663 audio) {
        owner = audio;
    }

    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser) {
        // Changes made through setProgress arrive with fromUser false and are ignored, so they
        // cause no seek.
        if (!fromUser)
            return;
        if (owner.audioService == null) {
            return;
        } else {
            if (owner.isPlayingThisPlaylist())
                owner.audioService.seekTo(i);
            owner.setCurrentTime(TimeFormatter.format(i));
            return;
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
