/*
 * When the dialog is cancelled while a track-info task is pending, cancels that task with
 * interruption, clears the activity's task and item references, and removes dialog 3.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class CancelTaskOnCancel implements DialogInterface.OnCancelListener {
    final Audio27295 activity;

    CancelTaskOnCancel(Audio27295 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            Audio27295.clearTrackInfoTask(activity);
            Audio27295.clearTrackInfoItem(activity);
            activity.removeDialog(3);
        }
    }
}
