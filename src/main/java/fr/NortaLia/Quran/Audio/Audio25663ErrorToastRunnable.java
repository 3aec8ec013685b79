/*
 * Closes dialog 3 on the owner and reports by toast that track info could not be fetched.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class Audio25663ErrorToastRunnable
    implements Runnable {
    final Audio25663 owner;

    Audio25663ErrorToastRunnable(Audio25663 audio) {
        owner = audio;
    }

    public final void run() {
        owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
