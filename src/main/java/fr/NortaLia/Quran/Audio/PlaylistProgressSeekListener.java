/*
 * Reacts to seek bar changes on Audio26909, but only those made by the user while the audio
 * service is bound.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class PlaylistProgressSeekListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    final Audio26909 activity;

    PlaylistProgressSeekListener(Audio26909 audio)
    {
        activity = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser)
    {
        if(fromUser && activity.audioService != null)
        {
            // The service seeks only when the shown playlist is the one playing. The time label
            // updates either way, so it follows the thumb even for another playlist.
            if(activity.isPlayingPlaylist())
                activity.audioService.seekTo(i);
            activity.setCurrentTime(TimeFormatter.format(i));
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
