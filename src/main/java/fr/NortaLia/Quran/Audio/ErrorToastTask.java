/*
 * Removes dialog 3 and shows a long toast from the unable_to_get_track_info string, using the
 * screen as the context.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class ErrorToastTask
        implements Runnable {
    ErrorToastTask(Audio26694 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio26694 audio;
}
