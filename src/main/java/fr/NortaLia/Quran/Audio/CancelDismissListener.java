/*
 * Clears the screen's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled, for example by the back key.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class CancelDismissListener implements DialogInterface.OnCancelListener
{

    final Audio25676 audio;

    CancelDismissListener(Audio25676 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }
}
