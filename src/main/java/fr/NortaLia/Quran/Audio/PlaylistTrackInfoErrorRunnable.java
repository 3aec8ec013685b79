/*
 * Removes dialog 3 and shows a toast saying track info could not be loaded. The literal 1 is
 * Toast.LENGTH_LONG.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class PlaylistTrackInfoErrorRunnable
    implements Runnable
{

    final Audio26909 activity;

    PlaylistTrackInfoErrorRunnable(Audio26909 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
