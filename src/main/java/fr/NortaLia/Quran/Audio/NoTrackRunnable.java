/*
 * Runnable for Audio31341 that tells the user the track info could not be read, without opening
 * dialog 2.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable
{
    final Audio31341 activity;
    
    NoTrackRunnable(final Audio31341 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
