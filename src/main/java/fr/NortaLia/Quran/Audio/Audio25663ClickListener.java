/*
 * Clears the owner's showingTrackInfo flag when any button of its dialog is clicked, whatever the
 * button index.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio25663ClickListener
    implements DialogInterface.OnClickListener {
    final Audio25663 owner;

    Audio25663ClickListener(Audio25663 audio) {
        owner = audio;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        owner.showingTrackInfo = false;
    }
}
