/*
 * On dialog cancel, Audio28055 stops its pending track-info task with interruption, drops the task
 * and item references, and removes dialog 3. Nothing happens when no task is pending.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class CancelTaskOnDismiss implements DialogInterface.OnCancelListener {
    final Audio28055 activity;
    
    CancelTaskOnDismiss(Audio28055 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            Audio28055.clearTrackInfoTask(activity);
            
            Audio28055.clearTrackInfoItem(activity);
            activity.removeDialog(3);
        }
    }
}
