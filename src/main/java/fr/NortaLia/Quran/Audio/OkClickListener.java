/*
 * Clears the screen's showingTrackInfo flag when a button of its dialog is clicked, whatever
 * button index arrives.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class OkClickListener implements android.content.DialogInterface.OnClickListener
{

    final Audio25676 audio;

    OkClickListener(Audio25676 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        audio.showingTrackInfo = false;
    }
}
