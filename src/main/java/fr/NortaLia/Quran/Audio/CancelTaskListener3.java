/*
 * On dialog cancel, stops a running track-info task with interruption, clears the activity's task
 * and item references and removes dialog 3; with no task it does nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class CancelTaskListener3 implements DialogInterface.OnCancelListener {
    final Audio27282 activity;

    CancelTaskListener3(Audio27282 a) { activity = a; }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            Audio27282.clearTrackInfoTask(activity);
            Audio27282.clearTrackInfoItem(activity);
            activity.removeDialog(3);
        }
    }
}
