/*
 * Reports a track-info failure for Audio27295: removes dialog 3, then shows the
 * unable_to_get_track_info message in a long toast.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

/**
 * Runnable to handle track info error.
 *
 */
final class TrackInfoErrorToast2 implements Runnable {
    final Audio27295 activity;

    TrackInfoErrorToast2(Audio27295 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
