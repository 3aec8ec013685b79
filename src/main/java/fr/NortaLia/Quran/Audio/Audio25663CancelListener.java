/*
 * Clears the owner's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio25663CancelListener
    implements DialogInterface.OnCancelListener {
    final Audio25663 owner;

    Audio25663CancelListener(Audio25663 audio) {
        owner = audio;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        owner.showingTrackInfo = false;
    }
}
