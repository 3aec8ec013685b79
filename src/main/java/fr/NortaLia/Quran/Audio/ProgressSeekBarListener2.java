/*
 * Turns user drags on the seek bar into seeks on the AudioService and updates to the time text.
 * Progress set by code is ignored because fromUser is false.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class ProgressSeekBarListener2
    implements SeekBar.OnSeekBarChangeListener
{

    final Audio25676 audio;

    ProgressSeekBarListener2(Audio25676 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        if (fromUser && audio.audioService != null)
        {
            // The seek happens only while the screen's playlist is the one playing. Otherwise only
            // the time label follows the thumb.
            if (audio.isPlayingPlaylist())
                audio.audioService.seekTo(progress);
            audio.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
}
