/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; the track-info
 * fields stay unchanged.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class TrackInfoErrorRunnable5 implements Runnable {
    final Audio27282 activity;

    TrackInfoErrorRunnable5(Audio27282 a) { activity = a; }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
