/*
 * Reacts to seek bar changes on Audio26905, but only those made by the user while mAudioService is
 * bound.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class ProgressSeekListener2
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    final Audio26905 activity;

    ProgressSeekListener2(Audio26905 layout)
    {
        activity = layout;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser)
    {
        if(fromUser && activity.mAudioService != null)
        {
            // The service seeks only when this screen's playlist is the current one. The time
            // label updates either way, so it tracks the thumb.
            if(activity.isPlayingCurrentPlaylist())
                activity.mAudioService.seekTo(i);
            activity.setCurrentTimeText(TimeFormatter.format(i));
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
