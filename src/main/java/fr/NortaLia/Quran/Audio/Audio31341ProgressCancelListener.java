/*
 * Cancel handler for the progress dialog shown while the activity's trackInfoTask runs. Cancelling
 * the dialog stops that task, resets the activity's task and pending-item state through
 * Audio31341's static helpers, and then removes dialog 3.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio31341ProgressCancelListener implements DialogInterface.OnCancelListener
{
    final Audio31341 activity;
    
    Audio31341ProgressCancelListener(final Audio31341 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // Does nothing when no task exists. Otherwise it interrupts the task, clears the task and
        // the pending item, and closes the progress dialog.
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            Audio31341.clearTrackInfoTask(this.activity);
            Audio31341.clearTrackInfoItem(this.activity);
            this.activity.removeDialog(3);
        }
    }
}
