package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class CancelTaskOnDismissListener implements DialogInterface.OnCancelListener
{
    final Audio28287 activity;
    
    CancelTaskOnDismissListener(final Audio28287 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // Does nothing when no task exists. Otherwise it interrupts the task and clears the
        // fields. infoTask is cleared too.
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            Audio28287.clearTrackInfoTask(this.activity);
            Audio28287.clearTrackInfoItem(this.activity);
            this.activity.removeDialog(3);
        }
    }
}
