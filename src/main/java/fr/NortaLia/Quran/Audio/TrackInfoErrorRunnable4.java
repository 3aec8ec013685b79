/*
 * Removes dialog 3 on Audio26905 and shows a toast saying track info could not be loaded. The
 * literal 1 is Toast.LENGTH_LONG.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class TrackInfoErrorRunnable4
    implements Runnable
{

    final Audio26905 activity;

    TrackInfoErrorRunnable4(Audio26905 layout)
    {
        activity = layout;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
