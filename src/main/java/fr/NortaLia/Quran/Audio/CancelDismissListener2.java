/*
 * Cancelling the track-info dialog only clears the screen's showingTrackInfo flag.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class CancelDismissListener2
        implements DialogInterface.OnCancelListener {
    CancelDismissListener2(Audio26694 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }

    final Audio26694 audio;
}
