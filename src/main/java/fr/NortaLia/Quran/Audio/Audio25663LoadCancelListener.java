/*
 * When its dialog is cancelled, interrupts the owner's info task, clears the stored task and item
 * and removes dialog 3; with no task set it does nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio25663LoadCancelListener
    implements DialogInterface.OnCancelListener {
    final Audio25663 owner;

    Audio25663LoadCancelListener(Audio25663 audio) {
        owner = audio;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        if (owner.infoTask != null) {
            owner.infoTask.cancel(true);
            Audio25663.clearTrackInfoTask(owner);
            Audio25663.clearTrackInfoItem(owner);
            owner.removeDialog(3);
        }
    }
}
