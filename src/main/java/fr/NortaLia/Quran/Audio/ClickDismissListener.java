/*
 * Any button click clears showingTrackInfo. The which argument is ignored, so every button behaves
 * the same.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class ClickDismissListener
        implements DialogInterface.OnClickListener {
    ClickDismissListener(Audio26694 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }

    final Audio26694 audio;
}
