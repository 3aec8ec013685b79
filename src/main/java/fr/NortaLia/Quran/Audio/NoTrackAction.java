/*
 * Failure path for Audio25664: it closes dialog 3 and shows a long toast, leaving the info dialog
 * unopened.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class NoTrackAction
    implements Runnable {
    final Audio25664 owner;

    NoTrackAction(Audio25664 audio) {
        owner = audio;
    }

    /**
     * Closes dialog 3 and reports that no track info could be read.
     */
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
