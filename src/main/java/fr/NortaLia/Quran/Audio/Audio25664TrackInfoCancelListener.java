/*
 * Cancel listener for Audio25664's track-info dialog, pairing with the button listener so either
 * way of closing clears the owner's flag.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio25664TrackInfoCancelListener
    implements DialogInterface.OnCancelListener {
    final Audio25664 owner;

    Audio25664TrackInfoCancelListener(Audio25664 audio) {
        owner = audio;
    }

    /**
     * Cancelling resets showingTrackInfo, which the show paths set to true.
     */
    public final void onCancel(DialogInterface dialoginterface) {
        owner.showingTrackInfo = false;
    }
}
