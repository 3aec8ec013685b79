/*
 * Only user drags act: the position goes to the service when isPlaylistPlaying is true, and the
 * time label follows the thumb either way. setProgress calls from the progress updater are ignored
 * because fromUser is false for them.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class SeekBarChangeListener3 implements SeekBar.OnSeekBarChangeListener
{
    final Audio28287 activity;
    
    SeekBarChangeListener3(final Audio28287 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlaylistPlaying()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }
    
    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }
    
    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
