/*
 * Clears Audio27295's showingTrackInfo flag on any dialog button press, ignoring which button it
 * was, and touches nothing else.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class ResetPlayingFlagOnClick implements DialogInterface.OnClickListener {
    final Audio27295 activity;

    ResetPlayingFlagOnClick(Audio27295 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
