/*
 * Clears Audio27295's showingTrackInfo flag when its dialog is cancelled, and touches no other
 * state.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class ResetPlayingFlagOnCancel implements DialogInterface.OnCancelListener {
    final Audio27295 activity;

    ResetPlayingFlagOnCancel(Audio27295 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
