/*
 * Cancel listener for Audio25664's dialog 3 that aborts the pending track-info lookup when the
 * user backs out of it.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio25664ProgressCancelListener
    implements DialogInterface.OnCancelListener {
    final Audio25664 owner;

    Audio25664ProgressCancelListener(Audio25664 audio) {
        owner = audio;
    }

    /**
     * Does nothing unless an info task exists. Otherwise it cancels the task, interrupting it if
     * running, and forgets the task and its item.
     */
    public final void onCancel(DialogInterface dialoginterface) {
        if (owner.trackInfoTask != null) {
            owner.trackInfoTask.cancel(true);
            // Task and item are forgotten right after the cancel, so a repeated cancel finds no
            // task and does nothing.
            Audio25664.clearTrackInfoTask(owner);
            Audio25664.clearTrackInfoItem(owner);
            owner.removeDialog(3);
        }
    }
}
