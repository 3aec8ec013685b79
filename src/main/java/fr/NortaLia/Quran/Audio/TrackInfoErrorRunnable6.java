/*
 * Removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG, saying the track info
 * could not be obtained.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class TrackInfoErrorRunnable6 implements Runnable
{
    final Audio28287 activity;
    
    TrackInfoErrorRunnable6(final Audio28287 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
