/*
 * Seek bar listener for Audio25664 that seeks its audio service on user drags and writes the
 * dragged time through showCurrentTime; touch start and stop do nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class Audio25664SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio25664 owner;

    Audio25664SeekBarListener(Audio25664 audio) {
        owner = audio;
    }

    /**
     * Only user drags count, so progress set by the updater is ignored. Seeks happen only for this
     * playlist, but the label follows the drag either way.
     */
    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser) {
        // A null service skips the label update as well as the seek.
        if (!fromUser || owner.audioService == null)
            return;
        if (owner.isPlayingPlaylist())
            owner.audioService.seekTo(i);
        Audio25664.showCurrentTime(owner, TimeFormatter.format(i));
    }

    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
